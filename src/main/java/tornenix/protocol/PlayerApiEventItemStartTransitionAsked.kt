/*
 * Serializes as the lowercase strings "cut" and "crossfade" rather than the constant names.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class PlayerApiEventItemStartTransitionAsked {
    @SerialName("cut") Cut,
    @SerialName("crossfade") Crossfade,
}
