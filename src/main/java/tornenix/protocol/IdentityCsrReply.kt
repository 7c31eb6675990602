package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * The CSR sign reply: either a `certificate` or a structured `error`.
 *
 * @property v           Protocol version.
 * @property certificate Issued certificate, or null on failure.
 * @property error       Set only on failure.
 */
@Serializable
data class IdentityCsrReply(
    val v: Long,
    val certificate: IdentityCsrReplyCertificate? = null,
    val error: IdentityCsrReplyError? = null,
)
