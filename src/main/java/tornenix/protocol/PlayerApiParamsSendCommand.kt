/*
 * Serializable parameters naming a command to send, with an optional JSON argument handled by
 * JsonValueKeepNull.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * When the argument field is missing from the input, it decodes to the null default.
 */
@Serializable
data class PlayerApiParamsSendCommand(val name: String, @Serializable(JsonValueKeepNull::class) val argument: JsonElement? = null)
