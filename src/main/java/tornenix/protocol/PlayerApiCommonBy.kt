/*
 * Sealed serializable type whose JSON subtype is selected by a "kind" field.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable @JsonClassDiscriminator("kind")
sealed interface PlayerApiCommonBy
