/*
 * Mirrors the asked enum's values and serial names as a separate type for the played field.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class PlayerApiEventItemStartTransitionPlayed {
    @SerialName("cut") Cut,
    @SerialName("crossfade") Crossfade,
}
