/*
 * Serializable connection state with two values, encoded as the lowercase strings "online" and
 * "offline".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PlayerApiCommonConnection {
    @SerialName("online")
    Online,

    @SerialName("offline")
    Offline,
}
