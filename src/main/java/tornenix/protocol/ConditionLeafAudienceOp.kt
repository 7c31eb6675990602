/*
 * Lists the comparison operators for audience leaves, serialized as lt, lte, gt and gte.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class ConditionLeafAudienceOp {
  @SerialName("lt")
  Lt,

  @SerialName("lte")
  Lte,

  @SerialName("gt")
  Gt,

  @SerialName("gte")
  Gte,
}
