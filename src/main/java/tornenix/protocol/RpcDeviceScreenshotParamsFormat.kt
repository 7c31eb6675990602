package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Image format of the screenshot.
 */
@Serializable
enum class RpcDeviceScreenshotParamsFormat {
    /**
     * Lowercase serial names are the wire values; renaming constants won't change them.
     */
    @SerialName("jpeg")
    Jpeg,
    @SerialName("png")
    Png,
}
