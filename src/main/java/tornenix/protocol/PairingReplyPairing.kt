/*
 * Holds the decoded pairing reply, with the code, its expiry and the QR URL optional.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be absent from the input when decoded.
 */
@Serializable
data class PairingReplyPairing(
    val pairingId: String,
    val chainPem: String,
    val notAfter: String,
    val code: String? = null,
    val codeExpiresAt: String? = null,
    val qrUrl: String? = null,
)
