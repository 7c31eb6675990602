/*
 * Serializable condition leaf named "where.tag", holding a list of tags and an optional match
 * mode.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("where.tag")
data class ConditionLeafWhereTag(
    val tags: List<String>,
    val match: ConditionLeafWhereTagMatch? = null,
) : ConditionLeaf
