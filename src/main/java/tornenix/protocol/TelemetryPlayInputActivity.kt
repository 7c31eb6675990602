/*
 * Serializable record pairing one input name with its activation count and activeS value.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class TelemetryPlayInputActivity(
    val input: String,
    val activations: Long,
    val activeS: Double,
)
