/*
 * Serializable condition leaf tagged "where.node", carrying node strings and an optional
 * descendants flag.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("where.node")
@Serializable
data class ConditionLeafWhereNode(
    val nodes: List<String>,
    val includeDescendants: Boolean? = null,
) : ConditionLeaf
