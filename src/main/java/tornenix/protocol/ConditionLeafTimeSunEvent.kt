/*
 * Sun event chosen by ConditionLeafTimeSun, serialized as "sunrise" or "sunset" instead of the
 * constant names.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConditionLeafTimeSunEvent {
    @SerialName("sunrise") Sunrise,
    @SerialName("sunset") Sunset,
}
