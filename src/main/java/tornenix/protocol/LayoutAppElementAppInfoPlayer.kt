/*
 * Two player values, encoded as the lowercase strings "read" and "control" instead of the constant
 * names.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LayoutAppElementAppInfoPlayer {
    @SerialName("read")
    Read,
    @SerialName("control")
    Control,
}
