/*
 * Layout font style enum that serializes its constants as "normal" or "italic" through SerialName.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LayoutFontStyle {
    @SerialName("normal") Normal,
    @SerialName("italic") Italic
}
