package ai.tornenix.shell

import kotlinx.serialization.json.JsonElement

/**
 * Thrown by a method runtime for a clean, code-carrying refusal.
 */
class RpcRefusal(
    val code: String,
    message: String,
    val data: JsonElement? = null,
) : Exception(message)
