/*
 * Lists the media error codes; kotlinx.serialization reads and writes each one as its lowercase
 * SerialName, not as the constant name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PlayerApiHostMediaStateErrorCode {
    @SerialName("decoder") Decoder,
    @SerialName("source") Source,
    @SerialName("unsupported") Unsupported,
}
