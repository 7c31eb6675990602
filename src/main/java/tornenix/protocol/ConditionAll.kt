/*
 * A condition holding a nested list of conditions under the key all.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ConditionAll(val all: List<Condition>) : Condition
