/*
 * Ways an emergency fact can be presented; each value is serialized under its lowercase
 * SerialName.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class PlayerApiCommonEmergencyFactPresentation {
    @SerialName("takeover")
    Takeover,

    @SerialName("banner")
    Banner,

    @SerialName("record")
    Record;
}
