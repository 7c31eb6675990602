/*
 * Device update targets, encoded as the lowercase strings os and player.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RpcDeviceUpdateParamsTarget {
    @SerialName("os") Os,
    @SerialName("player") Player,
}
