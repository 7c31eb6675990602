/*
 * Enumerates the pairing error codes; each SerialName fixes the wire string, whatever the constant
 * is named.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PairingCodeReplyErrorCode {
    @SerialName("expired")
    Expired,

    @SerialName("unavailable")
    Unavailable,
}
