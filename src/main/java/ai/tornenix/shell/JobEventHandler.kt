/*
 * Looks up one job event by the jobId parameter and returns it encoded as protocol JSON, refusing
 * with not_found when the store has none.
 */
package ai.tornenix.shell

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import tornenix.protocol.DeviceJobEvent
import tornenix.protocol.ProtocolJson

suspend fun jobEventHandler(store: RpcStore, params: JsonObject): JsonElement {
    // A missing jobId fails here with a NullPointerException, not an RpcRefusal.
    val jobId = params["jobId"]!!.jsonPrimitive.content
    return ProtocolJson.json.encodeToJsonElement(
        DeviceJobEvent.serializer(),
        store.job(jobId)
            ?: throw RpcRefusal("not_found", "No job $jobId on this device."),
    )
}
