/*
 * Sealed Condition subtype whose JSON encoding names its concrete subclass in a "type" field.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("type")
sealed interface ConditionLeaf : Condition
