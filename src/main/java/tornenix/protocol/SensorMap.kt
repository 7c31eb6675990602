/*
 * Serializable container that groups controller, channel, input, beacon and pin lists.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Every list defaults to null, so decoded data may omit any of them.
 */
@Serializable
data class SensorMap(
    val controllers: List<SensorMapController>? = null,
    val channels: List<SensorMapChannel>? = null,
    val inputs: List<SensorMapInput>? = null,
    val beacons: List<SensorMapBeacon>? = null,
    val pins: List<SensorMapPin>? = null,
)
