/*
 * Names the properties a track can animate; each serializes as its lower camelCase string, not the
 * constant name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class PlayerApiHostTrackProperty {
    @SerialName("x") X,
    @SerialName("y") Y,
    @SerialName("scaleX") ScaleX,
    @SerialName("scaleY") ScaleY,
    @SerialName("rotation") Rotation,
    @SerialName("opacity") Opacity
}
