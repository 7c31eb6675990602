package ai.tornenix.shell

import tornenix.protocol.ShellSettingsNetwork

/** Reads the Wi-Fi network list and the current network, each null if reading it fails. */
class ShellPostNetworks(private val view: SettingsView) {
    suspend fun run(): Pair<List<ShellSettingsNetwork>?, String?> {
        // Each read is caught separately, so one failing leaves the other's result intact.
        val networks = runCatching { view.wifiNetworks() }.getOrNull()
        val current = runCatching { view.wifiNow() }.getOrNull()
        return networks to current
    }
}
