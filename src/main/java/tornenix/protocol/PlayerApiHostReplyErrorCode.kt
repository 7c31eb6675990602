/*
 * Error codes for host replies, encoded on the wire as "unsupported" or "failed" rather than the
 * constant names.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class PlayerApiHostReplyErrorCode {
    @SerialName("unsupported")
    Unsupported,

    @SerialName("failed")
    Failed,
}
