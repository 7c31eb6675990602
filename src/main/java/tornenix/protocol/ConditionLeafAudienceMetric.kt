/*
 * Lists the audience metrics a leaf can test, each serialized as the string in its SerialName.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class ConditionLeafAudienceMetric {
  @SerialName("presenceCount")
  PresenceCount,

  @SerialName("dwellS")
  DwellS,

  @SerialName("attentionS")
  AttentionS,
}
