/*
 * Text alignment values; each constant serializes under its lowercase name, for example Center as
 * "center".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LayoutTextStyleAlign {
    @SerialName("start") Start,
    @SerialName("center") Center,
    @SerialName("end") End,
    @SerialName("justify") Justify
}
