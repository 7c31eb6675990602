/*
 * Gradient kinds; each serializes under its lowercase SerialName, "linear" or "radial", not its
 * constant name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LayoutGradientKind {
    @SerialName("linear")
    Linear,
    @SerialName("radial")
    Radial,
}
