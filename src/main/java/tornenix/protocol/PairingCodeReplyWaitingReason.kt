/*
 * Names why a pairing code reply is waiting; its single value serializes as "approval".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PairingCodeReplyWaitingReason {
    @SerialName("approval") Approval,
}
