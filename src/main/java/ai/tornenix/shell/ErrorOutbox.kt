package ai.tornenix.shell

import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray

/**
 * Null becomes an empty object, so callers can read keys without null checks.
 */
internal fun JsonObject?.orEmpty(): JsonObject = this ?: JsonObject(emptyMap())

/**
 * The local store of unsent error envelopes. Stored events are capped
 * (50 events / 1 MiB, oldest evicted first), deduplicated over a one-hour
 * window and rate-limited to 30 per hour. Events that are dropped are counted,
 * and that count travels with the next delivered event (tag `dropped`).
 *
 * Thread-safety: the public operations run under this outbox's monitor, so
 * [add], [flush] and [clear] never interleave their bookkeeping.
 */
class ErrorOutbox(
    private val dir: File,
    tags: () -> Map<String, String>,
    private val log: (String) -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
) {
    enum class Kept { KEPT, SAME, DROPPED, REFUSED }

    /** The tags attached to every event at [add] time; may be replaced at any time. */
    @Volatile
    var tags: () -> Map<String, String> = tags

    /** Called after an event was kept; its failures are ignored. */
    @Volatile
    var onKept: (() -> Unit)? = null

    /**
     * Not persisted; it only orders files created in the same millisecond by this instance.
     */
    private var fileCounter = 0
    private val stateFile = File(dir, "state.json")
    /**
     * A missing or unreadable state file starts from empty counts.
     */
    private var state: State =
        runCatching { stateJson.decodeFromString(State.serializer(), stateFile.readText()) }.getOrDefault(State())

    init {
        dir.mkdirs()
    }

    /** The queued envelopes, oldest first. */
    val pending: List<String>
        @Synchronized get() = files().map { it.readText() }

    /** The number of dropped events not yet reported with a delivered event. */
    val dropped: Long
        @Synchronized get() = state.dropped

    /** Reduces one envelope, attaches the current [tags] and stores it, unless it is a duplicate or over the limits. */
    @Synchronized
    fun add(envelope: String): Kept {
        val reduced = ErrorEnvelopes.reduce(envelope)
        if (reduced is ErrorEnvelopes.Refused) {
            // Only oversize refusals count as dropped; other refusals leave the count alone.
            if (reduced.reason == "too large") {
                return drop("an error event was over 60,000 bytes")
            }
            log("an error event was refused: ${reduced.reason}")
            return Kept.REFUSED
        }
        val (header, event) = ErrorEnvelopes.read((reduced as ErrorEnvelopes.Kept).envelope)
        val eventTags = event["tags"] as? JsonObject
        // Only a string-valued `dropped` tag from the incoming event survives; every other tag it
        // had is replaced by the attached [tags].
        val dropMarker = (eventTags?.get("dropped") as? JsonPrimitive)?.takeIf { it.isString }
        val attached = tags()
        val fullTags = JsonObject(
            buildMap {
                for ((k, v) in attached) put(k, JsonPrimitive(v))
                if (dropMarker != null) put("dropped", dropMarker)
            }
        )
        val withTags = JsonObject(event + ("tags" to fullTags))
        val current = now()
        // Pruning first lets keys and rate entries older than an hour stop blocking this event.
        prune(current)

        // Tags are not part of the fingerprint, so the same error with different tags still counts
        // as a duplicate.
        val key = keyOf(withTags)
        // A duplicate is neither stored nor counted as dropped, and nothing is saved.
        if (state.seen.containsKey(key)) return Kept.SAME
        // Holds at most 30 kept times per hour, so the 31st distinct event within an hour is
        // dropped.
        if (state.kept.size >= PER_HOUR) return drop(null)

        // Reduced again because the attached tags can push an event that passed the first
        // reduction over the size limit.
        val stamped = ErrorEnvelopes.reduce(ErrorEnvelopes.write(header, withTags))
        val body = (stamped as? ErrorEnvelopes.Kept)?.envelope
            ?: return drop("an error event was over 60,000 bytes")

        // time-prefixed name so oldest evicts first; the counter breaks ties
        val name = "${"%015d".format(current)}-${"%06d".format(++fileCounter)}-" +
            "${UUID.randomUUID().toString().take(6)}$SUFFIX"
        // The state is updated only after the write, so a failed write leaves the counts
        // untouched.
        Files.replace(File(dir, name), body)
        state = state.copy(
            seen = state.seen + (key to current),
            kept = state.kept + current,
        )

        // Evict the oldest files beyond MAX_EVENTS or MAX_BYTES; each eviction counts as dropped.
        var files = files()
        var evicted = 0L
        var bytes = files.sumOf { it.length() }
        // For example, 51 files of 1 KiB evict only the oldest; 40 files totalling 1.2 MiB evict
        // until the total is at most 1 MiB.
        while (files.size > MAX_EVENTS || bytes > MAX_BYTES) {
            bytes -= files[0].length()
            files[0].delete()
            files = files.drop(1)
            evicted += 1
        }
        // Evicted events keep their dedup key and rate entry, so their repeats are still
        // deduplicated and limited.
        state = state.copy(dropped = state.dropped + evicted)
        save()
        // Runs while the monitor is held.
        onKept?.let { hook -> runCatching(hook) }
        return Kept.KEPT
    }

    /**
     * Send each queued event (oldest first) through [send]. A send that returns
     * normally confirms delivery and the file is removed; one that throws keeps
     * it and stops the run (cancellation is rethrown). An event sent while a
     * drop count is pending carries that count (tag `dropped`), and once it is
     * delivered the count is reduced by it. Never calls [ErrorOutbox.add].
     */
    suspend fun flush(send: suspend (envelope: String) -> Unit) {
        // Only the snapshot is taken under the lock; sending happens outside it so [add] is not
        // blocked while [send] suspends, and files added later wait for the next flush.
        val files = synchronized(this) { files() }
        for (file in files) {
            val (body, reported) = synchronized(this) {
                // The file may have been evicted or cleared since the snapshot.
                val content = runCatching { file.readText() }.getOrNull() ?: return@synchronized null
                val d = state.dropped
                // If the marked envelope is refused, the plain one is sent and reports nothing.
                val marked = if (d > 0) withDropped(content, d) else null
                if (marked != null) marked to d else content to 0L
            } ?: continue
            try {
                send(body)
            } catch (e: Exception) {
                // CancellationException is an Exception, so it must be rethrown for coroutine
                // cancellation to work.
                if (e is CancellationException) throw e
                break // transport/refused: keep the file and the drop count
            }
            synchronized(this) {
                file.delete()
                // Subtracting only what was reported keeps drops counted while [send] was running.
                state = state.copy(dropped = state.dropped - reported)
                save()
            }
        }
    }

    /** Deletes every file in the directory and resets the counts in memory. */
    @Synchronized
    fun clear() {
        // This also deletes state.json, so a later load starts from empty counts.
        dir.listFiles()?.forEach { it.delete() }
        state = State()
    }

    /** The stored envelope files, oldest first. */
    private fun files(): List<File> =
        dir.listFiles { file: File -> file.name.endsWith(SUFFIX) }?.sortedBy { it.name } ?: emptyList()

    /** Counts one dropped event, logging [reason] if given. */
    private fun drop(reason: String?): Kept {
        if (reason != null) log(reason)
        state = state.copy(dropped = state.dropped + 1)
        save()
        return Kept.DROPPED
    }

    /** Forgets the dedup keys and rate-limit entries outside the last hour (or in the future). */
    private fun prune(current: Long) {
        // Future times are forgotten too, so a clock moved backwards cannot block events for more
        // than the window.
        fun inWindow(t: Long) = t <= current && current - t < HOUR
        state = state.copy(seen = state.seen.filterValues(::inWindow), kept = state.kept.filter(::inWindow))
    }

    /** Writes the counts to disk; a failure is only logged. */
    private fun save() {
        runCatching { Files.replace(stateFile, stateJson.encodeToString(State.serializer(), state)) }
            .exceptionOrNull()
            ?.let { log("the error outbox's counts were not saved: ${it.message}") }
    }

    companion object {
        const val MAX_EVENTS = 50
        const val MAX_BYTES = 1024L * 1024
        const val PER_HOUR = 30
        private const val HOUR = 3_600_000L
        private const val SUFFIX = ".envelope"
        private val stateJson = Json { ignoreUnknownKeys = true }

        /**
         * A stable fingerprint of the event's shape: SHA-256 over the release,
         * level, message and page, and over each exception's type, value,
         * mechanism type and frame locations — NOT the event id or timestamps.
         * The first 32 hex digits are used.
         */
        private fun keyOf(event: JsonObject): String {
            // A missing field and an empty-string field give the same fingerprint.
            fun str(key: String) = event[key] ?: JsonPrimitive("")
            val values = (event["exception"] as? JsonObject)?.get("values") as? JsonArray ?: JsonArray(emptyList())
            val shape = buildJsonArray {
                add(str("release"))
                add(str("level"))
                add(str("message"))
                add(((event["contexts"] as? JsonObject)?.get("page")) ?: JsonPrimitive(""))
                for (ex in values) {
                    val exception = ex as? JsonObject ?: continue
                    add(buildJsonArray {
                        add(exception["type"] ?: JsonPrimitive(""))
                        add(exception["value"] ?: JsonPrimitive(""))
                        add((exception["mechanism"] as? JsonObject)?.get("type") ?: JsonPrimitive(""))
                        val frames = ((exception["stacktrace"] as? JsonObject)?.get("frames") as? JsonArray) ?: JsonArray(emptyList())
                        for (f in frames) {
                            val frame = f as? JsonObject ?: continue
                            add(buildJsonArray {
                                add(frame["filename"] ?: JsonPrimitive(""))
                                add(frame["function"] ?: JsonPrimitive(""))
                                add(frame["lineno"] ?: JsonPrimitive(""))
                                add(frame["colno"] ?: JsonPrimitive(""))
                            })
                        }
                    })
                }
            }
            val digest = MessageDigest.getInstance("SHA-256").digest(shape.toString().toByteArray(Charsets.UTF_8))
            // 16 of the 32 digest bytes, as lowercase hex.
            return digest.joinToString("") { "%02x".format(it) }.take(32)
        }

        /**
         * Add [count] to a queued envelope's `tags.dropped` without
         * disturbing the rest of the event; null if the result is refused.
         */
        private fun withDropped(envelope: String, count: Long): String? {
            val (header, event) = ErrorEnvelopes.read(envelope)
            val tags = event["tags"] as? JsonObject ?: JsonObject(emptyMap())
            // A non-numeric or non-positive existing value counts as 0; for example, "3" with
            // count 2 becomes "5".
            val accumulated = (tags["dropped"] as? JsonPrimitive)?.content?.toLongOrNull()?.takeIf { it > 0 } ?: 0L
            val nextEvent = JsonObject(
                event + ("tags" to JsonObject(tags + ("dropped" to JsonPrimitive((accumulated + count).toString()))))
            )
            val out = ErrorEnvelopes.reduce(ErrorEnvelopes.write(header, nextEvent))
            return (out as? ErrorEnvelopes.Kept)?.envelope
        }
    }

    /** The persisted counts: pending drops, recent dedup keys and recent kept times. */
    @Serializable
    private data class State(
        val dropped: Long = 0L,
        val seen: Map<String, Long> = emptyMap(),
        val kept: List<Long> = emptyList(),
    )
}
