/*
 * Serializable condition leaf, tagged "where.group" when encoded polymorphically, carrying a list
 * of group strings.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("where.group")
@Serializable
data class ConditionLeafWhereGroup(
    val groups: List<String>,
) : ConditionLeaf
