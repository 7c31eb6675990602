package ai.tornenix.shell

import tornenix.protocol.ShellSettingsNetwork

/**
 * Ranking and capping for the list of visible networks.
 * Strongest first, then name order, no duplicate SSIDs, capped.
 */
object WifiList {
    /** Largest number of networks returned. */
    const val MAX = 50

    /**
     * Sorting before distinctBy keeps each SSID's strongest entry; signals are clamped to 0..4
     * first, so out-of-range values tie at the ends.
     */
    fun of(found: List<ShellSettingsNetwork>): List<ShellSettingsNetwork> =
        found
            // Drop blank SSIDs and those longer than 32 characters.
            .filter { it.ssid.isNotBlank() && it.ssid.length <= 32 }
            .map { it.copy(signal = it.signal.coerceIn(0, 4)) }
            .sortedWith(compareByDescending<ShellSettingsNetwork> { it.signal }.thenBy { it.ssid.lowercase() })
            .distinctBy { it.ssid }
            .take(MAX)
}
