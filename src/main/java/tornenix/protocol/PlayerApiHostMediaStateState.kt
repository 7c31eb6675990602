/*
 * Names the media states used in the protocol, each encoded as its lowercase SerialName string.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PlayerApiHostMediaStateState {
    @SerialName("prepared") Prepared,
    @SerialName("started") Started,
    @SerialName("ended") Ended,
    @SerialName("error") Error,
    @SerialName("position") Position,
}
