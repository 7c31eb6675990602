/*
 * Several flags may be true at once and the first branch wins, so ethernet and wifi together
 * report "ethernet".
 */
package ai.tornenix.player

/** The active network's transport by its wire name, as the heartbeat and the settings menu spell it. */
object NetworkTypes {
    /** Ethernet before Wi-Fi before cellular; any other transport is "other". */
    fun of(ethernet: Boolean, wifi: Boolean, cellular: Boolean): String = when {
        ethernet -> "ethernet"
        wifi -> "wifi"
        cellular -> "cellular"
        else -> "other"
    }
}
