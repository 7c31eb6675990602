/*
 * Serializable error reply that pairs an enum error code with message text.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PairingCodeReplyError(
    val code: PairingCodeReplyErrorCode,
    val message: String,
)
