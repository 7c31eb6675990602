/*
 * Serializable reply that wraps a single waiting reason value.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PairingCodeReplyWaiting(
    val reason: PairingCodeReplyWaitingReason,
)
