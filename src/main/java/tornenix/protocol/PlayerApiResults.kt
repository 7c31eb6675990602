package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Results of tool calls are described here.
 */
@Serializable
@JsonClassDiscriminator("tool")
sealed interface PlayerApiResults {
    val result: Any
}
