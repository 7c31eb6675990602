/*
 * Screenshot content types, encoded in JSON as the MIME strings image/jpeg and image/png.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RpcDeviceScreenshotResultContentType {
    @SerialName("image/jpeg") ImageJpeg,
    @SerialName("image/png") ImagePng,
}
