/*
 * Holds a list of conditions, each element serialized through ConditionSerializer rather than its
 * default serializer.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ConditionAny(
    val any: List<@Serializable(ConditionSerializer::class) Condition>,
) : Condition
