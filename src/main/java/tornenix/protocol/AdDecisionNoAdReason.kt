/*
 * Lists the reasons, each with its serialized name, that an ad decision gives for carrying no ad.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class AdDecisionNoAdReason {
    @SerialName("off")
    Off,

    @SerialName("noBreak")
    NoBreak,

    @SerialName("invalid")
    Invalid,

    @SerialName("unavailable")
    Unavailable,
}
