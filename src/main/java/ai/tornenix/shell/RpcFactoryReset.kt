package ai.tornenix.shell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * `device.factoryReset`: answers `{"resetting": true}` and resets a moment later. Refused as
 * busy while an operation still holds the reservation.
 */
class RpcFactoryReset(
    private val shell: Shell,
) : MethodHandler {
    override suspend fun run(params: JsonObject): JsonElement {
        // A non-null value is the seconds until the running operation frees the reservation, also
        // used as the retry hint.
        shell.operations().reserveFactoryReset()?.let { remaining ->
            throw RpcRefusal("busy", "The box may be reset in $remaining s.", shell.retryAfter(remaining))
        }
        return buildJsonObject { put("resetting", true) }
    }

    override suspend fun after() {
        shell.platform.log("resetting the device to its factory state (device.factoryReset)")
        // The 500 ms pause lets the reset begin a moment after the answer.
        delay(SETTLE_MS)
        withContext(Dispatchers.IO) {
            // Nothing is reset when platform operations is null.
            shell.platform.operations?.factoryReset()
        }
    }

    private companion object {
        /** Pause before the reset begins. */
        const val SETTLE_MS = 500L
    }
}
