/*
 * Enumerates campaign tiers; encoded data carries each @SerialName string, such as "adBreak",
 * rather than the Kotlin constant name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CampaignTier {
    @SerialName("takeover") Takeover,
    @SerialName("required") Required,
    @SerialName("adBreak") AdBreak,
    @SerialName("standard") Standard,
    @SerialName("fill") Fill,
}
