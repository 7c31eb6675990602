package ai.tornenix.shell

import java.time.Instant
import java.util.UUID
import kotlin.math.abs
import kotlin.math.floor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Reduces a Sentry envelope: raw in, small typed-field envelope out.
 * An explicit allowlist — anything not named here is dropped.
 */
object ErrorEnvelopes {
    const val MAX_BYTES = 60_000
    private const val NEWLINE: Byte = 0x0A
    private const val STRING_MAX = 200

    /** A kept envelope, or a refusal carrying only the reason (never the content). */
    sealed interface Reduced
    data class Kept(val envelope: String): Reduced
    data class Refused(val reason: String): Reduced

    fun reduce(text: String): Reduced {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // The limit is on UTF-8 bytes, not characters; 20,001 three-byte characters (60,003 bytes)
        // are refused.
        if (bytes.size > MAX_BYTES) return Refused("too large")

        var at = 0
        fun line(): String {
            val start = at
            while (at < bytes.size && bytes[at] != NEWLINE) at++
            val s = String(bytes, start, at - start, Charsets.UTF_8)
            // This runs even at the end of input, leaving at one past the size so the item loop
            // stops.
            at++ // step over the newline
            return s
        }

        val header = line().objectOf() ?: return Refused("malformed")
        var event: JsonObject? = null

        while (at < bytes.size) {
            // A blank line between items does not parse as an object, so it refuses the envelope.
            val itemHeader = line().objectOf()
            val itemType = itemHeader?.get("type")
            if (itemHeader == null || itemType !is JsonPrimitive || !itemType.isString) {
                return Refused("malformed") // an item header must be an object with a string type
            }
            // Item length is a byte count into the raw payload, never a character count.
            val payload: String = if (itemHeader.containsKey("length")) {
                val len = (itemHeader["length"] as? JsonPrimitive)
                    ?.takeUnless { it.isString }?.content?.toDoubleOrNull()
                // The length must be a JSON number that is whole, non-negative and fits in the
                // bytes left; a quoted "12" is refused. The sum is done in Double, so a huge
                // length cannot overflow an Int.
                if (len == null || len != floor(len) || len < 0 || at + len > bytes.size) {
                    return Refused("malformed")
                }
                // The slice is cut by bytes, so a length that ends inside a multi-byte character
                // decodes that character as a replacement character rather than failing.
                val s = String(bytes, at, len.toInt(), Charsets.UTF_8)
                at += len.toInt()
                if (at < bytes.size && bytes[at] == NEWLINE) at++ // optional trailing newline
                s
            } else {
                line() // no length header: single-line payload
            }
            // Only the first event item is used. Later event items and items of other types are
            // still framed so reading stays in step, then ignored.
            if (itemType.content == "event" && event == null) {
                event = payload.objectOf() ?: return Refused("malformed")
            }
        }

        val e = event ?: return Refused("no event")

        // Frames loaded from a blob: URL belong to a customer app; such reports are refused.
        for (frame in framesOf(e)) {
            // Both path fields are checked, because either one can carry the blob: URL.
            for (path in listOf(frame["abs_path"], frame["filename"])) {
                if (path is JsonPrimitive && path.isString && path.content.startsWith("blob:")) {
                    return Refused("customer app")
                }
            }
        }

        // The header keeps only these three keys. When none survive it is still written, as an
        // empty object.
        val outHeader = clean(pick(header, "event_id" to ::str, "sent_at" to ::str, "sdk" to ::sdk)) as? JsonObject
            ?: JsonObject(emptyMap())
        val outEvent = clean(reduceEvent(e)) as? JsonObject ?: JsonObject(emptyMap())
        return Kept(write(outHeader, outEvent))
    }

    /** Envelope text → its [header, event]. For tests and redaction. */
    fun read(envelope: String): Pair<JsonObject, JsonObject> {
        // This assumes the layout write produces: header, item header, then a one-line payload.
        // The event's toString has no newlines, so lines[2] is the whole event; shorter text
        // throws.
        val lines = envelope.split("\n")
        return Json.parseToJsonElement(lines[0]) as JsonObject to Json.parseToJsonElement(lines[2]) as JsonObject
    }

    /** Header + event → envelope text (type-length event item, trailing newline). */
    fun write(header: JsonObject, event: JsonObject): String {
        val payload = event.toString()
        val item = buildJsonObject {
            put("type", "event")
            put("length", payload.toByteArray(Charsets.UTF_8).size)
        }
        return "$header\n$item\n$payload\n"
    }

    // Builds an envelope straight from a throwable: header, bare event item header, event.
    fun of(error: Throwable, where: String, release: String, now: Long = System.currentTimeMillis()): String {
        // This gives 32 hex characters without dashes, and the same id goes in the header and the
        // event.
        val id = UUID.randomUUID().toString().replace("-", "")
        val event = buildJsonObject {
            put("event_id", id)
            put("timestamp", Instant.ofEpochMilli(now).toString())
            put("platform", "java")
            put("level", "error")
            put("release", release)
            putJsonObject("exception") {
                putJsonArray("values") {
                    add(buildJsonObject {
                        put("type", error.javaClass.simpleName)
                        error.javaClass.`package`?.name?.let { put("module", it) }
                        error.message?.let { put("value", it) }
                        putJsonObject("mechanism") {
                            put("type", where)
                            put("handled", true)
                        }
                        putJsonObject("stacktrace") {
                            putJsonArray("frames") {
                                // Java lists the innermost call first. Reversing puts the
                                // outermost call first, the order Sentry expects.
                                for (f in error.stackTrace.reversed()) add(buildJsonObject {
                                    put("module", f.className)
                                    put("function", f.methodName)
                                    f.fileName?.let { put("filename", it) }
                                    if (f.lineNumber > 0) put("lineno", f.lineNumber)
                                    put("in_app", f.className.startsWith("ai.tornenix."))
                                })
                            }
                        }
                    })
                }
            }
        }
        val header = buildJsonObject { put("event_id", id) }
        // The item header has no length, and there is no trailing newline; reduce reads this
        // payload as a single line.
        return header.toString() + "\n" + """{"type":"event"}""" + "\n" + event.toString()
    }

    // MARK: - the allowlist: which keys survive, and how a kept value is shaped

    // Tag keys kept from the event's `tags` object.
    private val TAGS = listOf("shell", "shellVersion", "deviceType", "channel", "dropped")

    // Context blocks and the named fields kept from each.
    private val CONTEXTS: List<Pair<String, List<String>>> = listOf(
        "os" to listOf("name", "version", "build"),
        "device" to listOf("manufacturer", "brand", "model", "family", "arch", "memory_size", "simulator"),
        "app" to listOf("app_identifier", "app_version", "app_build"),
        "runtime" to listOf("name", "version"),
        "browser" to listOf("name", "version"),
        "page" to listOf("hung", "hungReason", "apps"),
    )

    private val LEVELS = listOf("fatal", "error", "warning", "info", "debug")
    private val FRAME = listOf("filename", "abs_path", "function", "module", "lineno", "colno", "in_app")

    // The only keys an event keeps, each with its own shape.
    private fun reduceEvent(e: JsonObject): Map<String, Any?>? = pick(
        e,
        "event_id" to ::str,
        "timestamp" to { v: JsonElement -> num(v) ?: str(v) },
        "platform" to ::str,
        "release" to ::str,
        "environment" to ::str,
        "level" to { v: JsonElement -> v.takeIf { it is JsonPrimitive && it.isString && it.content in LEVELS } },
        "message" to { v: JsonElement ->
            str(if (v is JsonObject) v["formatted"]?.takeUnless { it is JsonNull } ?: v["message"] else v)
        },
        "exception" to { v: JsonElement ->
            mapOf("values" to list(field(v, "values"), 10) { ex ->
                pick(
                    ex,
                    "type" to ::str,
                    "value" to ::str,
                    "module" to ::str,
                    "mechanism" to { m: JsonElement -> pick(m, "type" to ::str, "handled" to ::bool) },
                    "stacktrace" to { s: JsonElement ->
                        mapOf("frames" to list(field(s, "frames"), 100) { f ->
                            pick(f, *FRAME.map { k -> k to frameField(k) }.toTypedArray())
                        })
                    },
                )
            })
        },
        "tags" to { v: JsonElement -> pick(v, *TAGS.map { it to ::str }.toTypedArray()) },
        "contexts" to { v: JsonElement ->
            pick(v, *CONTEXTS.map { (k, fields) ->
                k to { c: JsonElement -> pick(c, *fields.map { f -> f to contextField(f) }.toTypedArray()) }
            }.toTypedArray())
        },
        "fingerprint" to { v: JsonElement -> list(v, 10, ::str) },
        "sdk" to ::sdk,
        "debug_meta" to { v: JsonElement ->
            mapOf("images" to list(field(v, "images"), 50) { image ->
                val type = field(image, "type") as? JsonPrimitive
                // Only sourcemap images are kept; other images yield null and are dropped from the
                // list.
                if (type != null && type.isString && type.content == "sourcemap")
                    pick(image, "type" to ::str, "debug_id" to ::str, "code_file" to ::str)
                else null
            })
        },
    )

    private fun frameField(k: String): (JsonElement) -> Any? = when (k) {
        "lineno", "colno" -> ::num
        "in_app" -> ::bool
        else -> ::str
    }

    private fun contextField(k: String): (JsonElement) -> Any? = when (k) {
        "simulator", "hung" -> ::bool
        "apps" -> { a: JsonElement -> list(a, 20, ::str) }
        "memory_size" -> ::num
        else -> ::str
    }

    private fun str(v: JsonElement?): JsonElement? =
        (v as? JsonPrimitive)?.takeIf { it.isString }?.let { JsonPrimitive(Masking.mask(it.content).cut()) }

    // Finite numbers only.
    private fun num(v: JsonElement?): JsonElement? =
        (v as? JsonPrimitive)?.takeUnless { it.isString }
            ?.takeIf { p -> p.content.toDoubleOrNull()?.let { abs(it) <= Double.MAX_VALUE } == true }

    /**
     * A quoted "true" and JSON null are both rejected, because only unquoted true or false pass.
     */
    private fun bool(v: JsonElement?): JsonElement? =
        (v as? JsonPrimitive)?.takeUnless { it.isString }?.takeIf { it.content == "true" || it.content == "false" }

    private fun sdk(v: JsonElement?) = pick(v, "name" to ::str, "version" to ::str)

    private fun field(v: JsonElement?, name: String): JsonElement? = (v as? JsonObject)?.get(name)

    // The last [max] entries of an array, each shaped by [each]; null results are dropped.
    private fun list(v: JsonElement?, max: Int, each: (JsonElement) -> Any?): List<Any>? =
        (v as? JsonArray)?.takeLast(max)?.mapNotNull(each)

    // Keeps only the named keys of an object, each passed through its shaping function.
    private fun pick(v: JsonElement?, vararg shape: Pair<String, (JsonElement) -> Any?>): Map<String, Any?>? {
        if (v !is JsonObject) return null
        // A LinkedHashMap keeps the output keys in allowlist order, whatever order the input used.
        val out = LinkedHashMap<String, Any?>()
        for ((k, f) in shape) {
            // A present key whose value fails its shape maps to null; clean removes it afterwards.
            if (v.containsKey(k)) out[k] = f(v.getValue(k))
        }
        return out
    }

    // Drops nulls and empty maps/lists, turning what is left into JSON.
    private fun clean(v: Any?): JsonElement? = when (v) {
        is Map<*, *> -> {
            val out = v.mapNotNull { (k, x) -> clean(x)?.let { k as String to it } }.toMap()
            // An empty object becomes null, so its key also vanishes from the parent; nothing left
            // becomes {} in reduce.
            out.takeIf { it.isNotEmpty() }?.let { JsonObject(it) }
        }
        is List<*> -> v.mapNotNull(::clean).takeIf { it.isNotEmpty() }?.let { JsonArray(it) }
        // Any other value that is not a JsonElement is dropped as well.
        null -> null
        else -> v as? JsonElement
    }

    private fun String.cut(): String {
        // The limit counts UTF-16 units. With 250 units and a high surrogate at index 199, 199
        // units are kept instead of 200.
        if (length <= STRING_MAX) return this
        // a high surrogate parked at the cut would ride out as a lone half
        return substring(0, if (this[STRING_MAX - 1].isHighSurrogate()) STRING_MAX - 1 else STRING_MAX)
    }

    /**
     * A parse failure or any non-object JSON value gives null.
     */
    private fun String.objectOf(): JsonObject? =
        runCatching { Json.parseToJsonElement(this) }.getOrNull() as? JsonObject

    // Every stack frame object under the event's exception and thread values.
    private fun framesOf(event: JsonObject): List<JsonObject> =
        listOf(event["exception"], event["threads"])
            .flatMap { (field(it, "values") as? JsonArray) ?: emptyList() }
            .flatMap { (field(field(it, "stacktrace"), "frames") as? JsonArray) ?: emptyList() }
            .filterIsInstance<JsonObject>()
}
