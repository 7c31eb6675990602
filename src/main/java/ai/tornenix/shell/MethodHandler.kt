package ai.tornenix.shell

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A handler for a method the shell does not own. [run] returns the reply.
 */
interface MethodHandler {
    /**
     * The returned element is the reply.
     */
    suspend fun run(params: JsonObject): JsonElement

    /** Runs after the reply is delivered, off the wire path. */
    suspend fun after() {}

    /** [after], with this call's own [params] and [result]. */
    suspend fun after(
        params: JsonObject,
        result: JsonElement,
    ) {
        // The default forwards to the no-argument form, so overriding either one works.
        after()
    }
}
