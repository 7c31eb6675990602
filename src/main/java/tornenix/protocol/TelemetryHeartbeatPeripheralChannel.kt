/*
 * Serializable record describing one peripheral channel; only channel is required, and every other
 * field defaults to null when missing from decoded input.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class TelemetryHeartbeatPeripheralChannel(
    val channel: Long,
    val product: String? = null,
    val family: SensorFamily? = null,
    val inputs: List<String>? = null,
)
