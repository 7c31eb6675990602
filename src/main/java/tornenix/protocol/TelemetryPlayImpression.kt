/*
 * Serializable impression tally for one source; viewers, attentionS and demographics default to
 * null when missing from the input.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class TelemetryPlayImpression(
    val source: String,
    val impressions: Long,
    val presenceS: Double,
    val viewers: Long? = null,
    val attentionS: Double? = null,
    val demographics: Demographics? = null,
)
