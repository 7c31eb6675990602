/*
 * Sealed root of polymorphic JSON parameters, where a "tool" field picks the subtype.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@JsonClassDiscriminator("tool")
@Serializable
sealed interface PlayerApiParams
