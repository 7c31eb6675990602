/*
 * Optional frame, idle and millisecond-gap settings, each null when missing from serialized input.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SensorMapBeaconActive(
    val frame: SensorMapBeaconActiveFrame? = null,
    val idle: SensorMapBeaconActiveIdle? = null,
    val gapMs: Long? = null,
)
