/*
 * Each constant is encoded and decoded as its SerialName string rather than its Kotlin name, so
 * renaming a constant leaves the wire format unchanged.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Property animated by a layout lane.
 */
@Serializable
enum class LayoutLaneProperty {
    /**
     * Editing a SerialName string changes the encoded value, so input using the old string no
     * longer decodes.
     */
    @SerialName("x")
    X,

    @SerialName("y")
    Y,

    @SerialName("scaleX")
    ScaleX,

    @SerialName("scaleY")
    ScaleY,

    @SerialName("rotation")
    Rotation,

    @SerialName("opacity")
    Opacity,

    @SerialName("color")
    Color,
}
