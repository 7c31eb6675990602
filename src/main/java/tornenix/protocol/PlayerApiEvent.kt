/*
 * Sealed serializable base for events; JSON picks the concrete subtype from the "type" field.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("type")
sealed interface PlayerApiEvent {
    val seq: Long
    val at: String
    /**
     * Null unless an implementer overrides it.
     */
    val zone: String? get() = null
}
