/*
 * Wraps one nested condition under the key "not", decoded through ConditionSerializer's key-based
 * variant choice.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ConditionNot(
    val not: @Serializable(with = ConditionSerializer::class) Condition,
) : Condition
