/*
 * Holds one serializable beacon record: a required name plus optional address, beacon formats,
 * family, activity and minimum RSSI.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Every property except name has a null default, so decoding accepts input that omits it.
 */
@Serializable
data class SensorMapBeacon(
    val name: String,
    val address: String? = null,
    val ibeacon: SensorMapBeaconIbeacon? = null,
    val eddystone: SensorMapBeaconEddystone? = null,
    val family: SensorMapBeaconFamily? = null,
    val active: SensorMapBeaconActive? = null,
    val minRssi: Long? = null,
)
