package ai.tornenix.shell

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A [MethodHandler] whose [run] delegates to the function this instance was constructed with.
 */
class ShellHandler internal constructor(private val handler: suspend (JsonObject) -> JsonElement) :
    MethodHandler {
    /**
     * Params pass straight through; whatever the function returns or throws reaches the caller
     * unchanged.
     */
    override suspend fun run(params: JsonObject): JsonElement = handler(params)
}
