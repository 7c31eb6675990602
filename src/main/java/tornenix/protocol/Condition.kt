/*
 * Conditions serialize through ConditionSerializer instead of a generated serializer.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable(with = ConditionSerializer::class)
interface Condition
