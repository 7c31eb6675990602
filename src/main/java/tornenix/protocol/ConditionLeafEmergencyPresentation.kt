/*
 * Lists the presentation styles an emergency leaf may name, each serialized as a lowercase string.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConditionLeafEmergencyPresentation {
    @SerialName("takeover") Takeover,
    @SerialName("banner") Banner,
    @SerialName("record") Record,
}
