/*
 * Serializable screenshot result holding a capture-time string, width and height, a content type,
 * a bytes count and a sha256 string.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RpcDeviceScreenshotResult (
    val capturedAt: String,
    val width: Long,
    val height: Long,
    val contentType: RpcDeviceScreenshotResultContentType,
    val bytes: Long,
    val sha256: String
)
