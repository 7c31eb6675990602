/*
 * Three network states, encoded as the lowercase SerialName strings rather than the constant
 * names.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ShellPageNetwork {
    @SerialName("online")
    Online,
    @SerialName("connecting")
    Connecting,
    @SerialName("offline")
    Offline,
}
