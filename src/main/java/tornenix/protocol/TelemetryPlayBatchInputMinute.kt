package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Activity of a single [input] within one [minute]: its [activations] count and [activeS] active seconds.
 */
@Serializable
data class TelemetryPlayBatchInputMinute(
    val minute: String,
    val input: String,
    val activations: Long,
    val activeS: Double,
)
