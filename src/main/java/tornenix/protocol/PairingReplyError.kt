/*
 * Holds the error part of a pairing reply: a coded reason plus message text.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PairingReplyError(
    val code: PairingReplyErrorCode,
    val message: String,
)
