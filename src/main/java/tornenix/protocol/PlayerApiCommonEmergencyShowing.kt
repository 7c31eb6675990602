/*
 * Emergency display state of none, banner or takeover, each serialized under its lowercase
 * SerialName.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class PlayerApiCommonEmergencyShowing {
    @SerialName("none")
    None,

    @SerialName("banner")
    Banner,

    @SerialName("takeover")
    Takeover;
}
