/*
 * Holds one audience condition leaf, which compares a metric with value using op and is serialized
 * under the name "audience".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("audience")
public data class ConditionLeafAudience(
  val metric: ConditionLeafAudienceMetric,
  val op: ConditionLeafAudienceOp,
  val value: Double,
  val source: String? = null,
  val windowS: Long? = null,
) : ConditionLeaf
