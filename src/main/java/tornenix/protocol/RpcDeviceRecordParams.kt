package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * The resolution field may be omitted and decodes as null, but upload and durationS must be
 * present.
 */
@Serializable
data class RpcDeviceRecordParams (
    val upload: RpcDeviceRecordParamsUpload,
    val durationS: Long,
    val resolution: RpcDeviceRecordParamsResolution? = null
)
