/*
 * Error codes a CSR reply can carry; the JSON form uses each SerialName string, not the Kotlin
 * constant name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class IdentityCsrReplyErrorCode {
    @SerialName("invalid_csr")
    InvalidCsr,

    @SerialName("rate_limited")
    RateLimited,

    @SerialName("revoked")
    Revoked,

    @SerialName("refused")
    Refused,

    @SerialName("unavailable")
    Unavailable,
}
