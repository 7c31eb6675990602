/*
 * Serializable record of a bought creative: its URL, SHA-256 digest, size in bytes and media type.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AdDecisionDecisionCreativeBought(
    val url: String,
    val sha256: String,
    val bytes: Long,
    val mimeType: AdDecisionDecisionCreativeBoughtMimeType,
)
