/*
 * Serializable record with an optional presenceCount and attentionS; both default to null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class TelemetryPlayPairing(
    val presenceCount: Long? = null,

    val attentionS: Double? = null,
)
