/*
 * Two campaign kinds, serialized under the names "content" and "adBreak".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CampaignKind {
    @SerialName("content") Content,
    @SerialName("adBreak") AdBreak,
}
