/*
 * Serializable iBeacon identity: the UUID is required, while major and minor default to null when
 * absent.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SensorMapBeaconIbeacon(
    val uuid: String,
    val major: Long? = null,
    val minor: Long? = null,
)
