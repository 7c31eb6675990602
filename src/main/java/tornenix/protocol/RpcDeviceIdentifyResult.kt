package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * The until value stays a raw string and is never parsed here.
 */
@Serializable
data class RpcDeviceIdentifyResult (
    val until: String
)
