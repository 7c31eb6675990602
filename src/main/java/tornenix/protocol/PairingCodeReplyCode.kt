/*
 * Serializable pairing reply holding a code, its expiry text and a QR URL.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PairingCodeReplyCode(
    val code: String,
    val expiresAt: String,
    val qrUrl: String,
)
