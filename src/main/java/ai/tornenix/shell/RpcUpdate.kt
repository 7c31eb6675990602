/*
 * Handles a device update in two steps: run fetches the target's status on the IO dispatcher and
 * builds the reply, then after reads the same target from the params and the started flag from
 * that reply, logs, and calls the platform update.
 */
package ai.tornenix.shell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * `device.update`: reports the target's current and available versions, then, after the
 * answer, starts the update or only a check.
 */
class RpcUpdate(private val shell: Shell) : MethodHandler {

    override suspend fun run(params: JsonObject): JsonElement {
        // A missing "target" throws at the !! and a non-primitive value throws at jsonPrimitive.
        val target = params["target"]!!.jsonPrimitive.content
        val status = withContext(Dispatchers.IO) { shell.operations().updateStatus(target) }
        return buildJsonObject {
            put("target", target)
            // Version strings are capped at 128 characters.
            put("current", status.current.take(128))
            status.available?.let { put("available", it.take(128)) }
            put("started", status.started)
        }
    }

    override suspend fun after(params: JsonObject, result: JsonElement) {
        val target = params["target"]!!.jsonPrimitive.content
        // A missing or non-boolean "started" counts as false.
        val started = result.jsonObject["started"]?.jsonPrimitive?.booleanOrNull == true
        shell.platform.log(
            "updating the device's $target" + (if (started) ", now" else ": a check") + " (device.update)"
        )
        // Nothing runs when platform.operations is null.
        withContext(Dispatchers.IO) { shell.platform.operations?.update(target, started) }
    }
}
