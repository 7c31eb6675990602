/*
 * Serializable pairing-code reply holding a version number and optional result sections.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Sections missing from the input decode to null through their defaults.
 */
@Serializable
data class PairingCodeReply(
    val v: Long,
    val code: PairingCodeReplyCode? = null,
    val waiting: PairingCodeReplyWaiting? = null,
    val claimed: PairingClaimed? = null,
    val error: PairingCodeReplyError? = null,
)
