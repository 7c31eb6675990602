/*
 * Enumerates three pairing notices, each serialized under its lowercase SerialName rather than the
 * Kotlin constant name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class ShellPagePairingNotice {
    @SerialName("refused") Refused,
    @SerialName("invalid") Invalid,
    @SerialName("ended") Ended,
}
