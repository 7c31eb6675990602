/*
 * Vertical text alignment; Top, Middle and Bottom serialize as "top", "middle" and "bottom".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LayoutTextStyleVerticalAlign {
    @SerialName("top") Top,
    @SerialName("middle") Middle,
    @SerialName("bottom") Bottom
}
