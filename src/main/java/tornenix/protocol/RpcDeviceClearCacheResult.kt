package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Decoding fails if freedBytes is absent, since it has no default.
 */
@Serializable
data class RpcDeviceClearCacheResult(
    val freedBytes: Long,
)
