/*
 * Serializable enum whose two constants are encoded as "os" and "player" rather than their Kotlin
 * names.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RpcDeviceUpdateResultTarget {
  @SerialName("os")
  Os,
  @SerialName("player")
  Player
}
