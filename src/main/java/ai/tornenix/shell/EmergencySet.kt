package ai.tornenix.shell

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Messages kept on disk for offline use, bucketed by the filter they arrived under, together
 * with the device's node list. The file is version 0 JSON tied to [deviceId].
 */
class EmergencySet(
    private val file: File,
    private val deviceId: String,
    /** Fires when the message list changed; the argument is the new list. */
    private val onChange: (List<JsonObject>) -> Unit,
) {
    // filter → (message key → message). What was read from disk lives under SAVED.
    private val byFilter = LinkedHashMap<String, MutableMap<String, JsonObject>>()

    /** The last message list reported to [onChange], as text. */
    private var last: String = "[]"

    var nodes: List<String>? = null
        private set

    init {
        // Files of another version or another device are ignored; an unreadable file leaves
        // the set empty.
        runCatching {
            val o = Json.parseToJsonElement(file.readText()).jsonObject
            // A missing or non-numeric "v" reads as null, so such files are ignored too.
            if (o["v"]?.jsonPrimitive?.longOrNull != 0L) return@runCatching
            if (o["deviceId"]?.jsonPrimitive?.contentOrNull != deviceId) return@runCatching
            nodes = o["nodes"]?.jsonArray?.map { it.jsonPrimitive.content }
            // Saved messages are keyed by position ("0", "1", …) because the file keeps no keys; a
            // missing "messages" throws and ends the load.
            byFilter[SAVED] = o["messages"]!!.jsonArray.mapIndexed { i, m -> "$i" to m.jsonObject }.toMap(LinkedHashMap())
            // Seeding this keeps the first change from reporting a list equal to the loaded one.
            last = messages().toString()
        }
    }

    /** The newest [MAX] messages, one per `id`, ordered by `id` descending. */
    fun messages(): List<JsonObject> =
        byFilter.values.flatMap { it.values.map { m -> (m["id"] as? JsonPrimitive)?.contentOrNull to m } }
            .filter { it.first != null }.associate { it.first!! to it.second }
            .entries.sortedByDescending { it.key }.take(MAX).map { it.value }

    /** The filters this set keeps messages for: the device's own and one per node. */
    fun filters(): List<String> =
        listOf("dev.$deviceId.>") + (nodes.orEmpty()).map { "node.$it.>" }

    /** Sets the node list; buckets of filters no longer watched are dropped, the saved one stays. */
    fun nodesAre(named: List<String>) {
        nodes = named
        // The saved bucket survives until every watched filter has its own.
        byFilter.keys.retainAll(filters().toSet() + SAVED)
        changed()
    }

    /** Replaces the whole bucket of [filter]. Once every watched filter has its own bucket,
     * the messages read from disk are dropped. */
    fun replace(filter: String, map: Map<String, JsonObject>) {
        if (filter !in filters()) return // a filter we no longer watch
        byFilter[filter] = LinkedHashMap(map)
        // With nodes ["a"], the saved bucket goes once both "dev.<deviceId>.>" and "node.a.>" are
        // replaced.
        if (filters().all { it in byFilter }) byFilter.remove(SAVED)
        changed()
    }

    /** A message arrived or changed under a filter we are watching. */
    fun put(filter: String, key: String, message: JsonObject) {
        // A filter gets no bucket until [replace] creates it, so messages arriving before that are
        // ignored.
        byFilter[filter]?.let { it[key] = message; changed() }
    }

    /** Drops [key] from the bucket of [filter]. */
    fun remove(filter: String, key: String) {
        byFilter[filter]?.let { if (it.remove(key) != null) changed() }
    }

    fun clear() {
        byFilter.clear(); nodes = null
        // Nothing is written back after this, since there are no buckets and no nodes.
        file.delete()
        changed()
    }

    private fun changed() {
        val messages = messages()
        val now = messages.toString()
        // A local copy lets the null check below smart-cast.
        val nodes = nodes
        val json = buildJsonObject {
            put("v", 0); put("deviceId", deviceId)
            if (nodes != null) putJsonArray("nodes") { nodes.forEach { add(JsonPrimitive(it)) } }
            put("messages", JsonArray(messages))
        }
        // Nothing is written while there are no buckets and no node list.
        if (byFilter.isNotEmpty() || this.nodes != null)
            runCatching {
                file.parentFile?.mkdirs()
                val tmp = File(file.path + ".tmp")
                tmp.writeText(json.toString())
                // If the rename fails, for example over an existing file, the target is deleted
                // and the rename is tried once more; write errors are swallowed.
                if (!tmp.renameTo(file)) {
                    file.delete()
                    tmp.renameTo(file)
                }
            }
        if (now != last) { last = now; onChange(messages) }
    }

    private companion object {
        const val MAX = 50
        const val SAVED = "saved"
    }
}
