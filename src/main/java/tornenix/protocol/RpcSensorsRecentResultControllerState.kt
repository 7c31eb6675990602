/*
 * Controller state, serialized as the lowercase SerialName strings, not the Kotlin constant names.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RpcSensorsRecentResultControllerState {
    @SerialName("open")
    Open,

    @SerialName("closed")
    Closed,

    @SerialName("failed")
    Failed,
}
