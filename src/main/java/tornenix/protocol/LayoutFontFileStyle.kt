/*
 * Font file style enum that serializes each constant as the lowercase name "normal" or "italic".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LayoutFontFileStyle {
    @SerialName("normal") Normal,
    @SerialName("italic") Italic
}
