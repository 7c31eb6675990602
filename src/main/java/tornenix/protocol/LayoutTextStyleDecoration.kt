/*
 * Text decoration kinds serialized by lowercase name, with LineThrough written in hyphenated form
 * as "line-through".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LayoutTextStyleDecoration {
    @SerialName("underline") Underline,
    @SerialName("line-through") LineThrough,
    @SerialName("overline") Overline
}
