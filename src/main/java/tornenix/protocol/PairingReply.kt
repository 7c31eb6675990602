/*
 * Carries a versioned pairing reply; pairing and error each default to null when absent.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PairingReply(
    val v: Long,
    val pairing: PairingReplyPairing? = null,
    val error: PairingReplyError? = null,
)
