package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Params for a device screenshot request.
 */
@Serializable
data class RpcDeviceScreenshotParams(
    /** Destination for the screenshot upload. */
    val upload: RpcDeviceScreenshotParamsUpload,
    /** Optional maximum width of the screenshot. */
    val maxWidth: Long? = null,
    /** Optional image format. */
    val format: RpcDeviceScreenshotParamsFormat? = null,
)
