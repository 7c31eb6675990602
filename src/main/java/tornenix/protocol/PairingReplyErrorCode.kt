/*
 * Lists the error codes a pairing reply can carry, each serialized under its snake_case name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PairingReplyErrorCode {
    @SerialName("invalid_csr") InvalidCsr,
    @SerialName("rate_limited") RateLimited,
    @SerialName("unsupported_type") UnsupportedType,
    @SerialName("unavailable") Unavailable,
}
