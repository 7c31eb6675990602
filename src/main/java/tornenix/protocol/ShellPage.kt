package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Page-layer messages, told apart by their `type` field.
 */
@Serializable
@JsonClassDiscriminator("type")
sealed interface ShellPage {

    /**
     * Declared empty so that extension members can be called on ShellPage itself.
     */
    companion object
}
