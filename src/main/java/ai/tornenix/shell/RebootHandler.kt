/*
 * Handles the reboot RPC: run reserves a reboot with the platform and replies, and after logs,
 * pauses half a second, then reboots.
 */
package ai.tornenix.shell

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RebootHandler(private val shell: Shell) : MethodHandler {
    override suspend fun run(params: JsonObject): JsonElement {
        val wait = shell.platform.reserveReboot()
        // A non-null wait, in seconds, refuses the call as busy with a matching retry hint.
        if (wait != null) throw RpcRefusal("busy", "The box may restart again in $wait s.", shell.retryAfter(wait))
        return buildJsonObject { put("rebooting", true) }
    }

    override suspend fun after() {
        shell.platform.log("rebooting the device (device.reboot)")
        delay(500)
        shell.platform.reboot()
    }
}
