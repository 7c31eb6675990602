/*
 * Serializable per-minute telemetry record; viewers, attentionS and demographics default to null,
 * so decoded input may omit them.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryPlayBatchMinute(
    val minute: String,
    val source: String,
    val present: Long,
    val presenceS: Double,
    val viewers: Long? = null,
    val attentionS: Double? = null,
    val dwell: List<Long>,
    val demographics: Demographics? = null,
)
