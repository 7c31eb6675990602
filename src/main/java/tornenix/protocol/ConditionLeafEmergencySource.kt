/*
 * Lists the emergency sources an emergency leaf may name; CapFeed alone serializes to a hyphenated
 * string, "cap-feed".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConditionLeafEmergencySource {
    @SerialName("manual") Manual,
    @SerialName("cap-feed") CapFeed,
    @SerialName("nws") Nws,
    @SerialName("ipaws") Ipaws,
}
