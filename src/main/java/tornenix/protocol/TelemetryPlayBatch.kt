package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Batch of telemetry [records], with optional per-input [inputMinutes] and per-minute [minutes] aggregates.
 */
@Serializable
data class TelemetryPlayBatch(
    val v: Long,
    val batchId: String,
    val records: List<TelemetryPlay>,
    val dropped: Long? = null,

    // Optional per-minute aggregates.
    val inputMinutes: List<TelemetryPlayBatchInputMinute>? = null,
    val minutes: List<TelemetryPlayBatchMinute>? = null,
)
