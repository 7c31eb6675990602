/*
 * Sealed root of host messages; JSON stores each subtype's serial name in a "type" field.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("type")
sealed interface PlayerApiHost
