/*
 * Enum written under its @SerialName strings, so hyphenated values like "epaper-bw" map to
 * EpaperBw.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CapabilityProfileColorPalette {
    @SerialName("full") Full,
    @SerialName("epaper-bw") EpaperBw,
    @SerialName("epaper-color") EpaperColor
}
