package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Destination for the screenshot upload.
 */
@Serializable
data class RpcDeviceScreenshotParamsUpload(
    val url: String,
    /** Optional header name/value pairs for the upload request. */
    val headers: Map<String, String>? = null,
    /** Expiry time of the upload. */
    val expiresAt: String,
)
