/*
 * Two device orientations, serialized by the lowercase names landscape and portrait rather than by
 * their constant names.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConditionLeafWhereDeviceOrientation {
    @SerialName("landscape")
    Landscape,

    @SerialName("portrait")
    Portrait,
}
