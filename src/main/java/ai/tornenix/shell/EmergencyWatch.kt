/*
 * Mirrors the `KV_emergency` JetStream stream into an EmergencySet, with one Follow for each
 * filter returned by `set.filters()`. Each Follow runs a coroutine loop: it opens a dispatcher on
 * a random inbox, creates an ephemeral consumer through the JetStream API, and buffers the backlog
 * until `num_pending` messages have arrived. It then hands the whole map to `set.replace` and
 * applies later messages one by one. A round counter drops messages from abandoned dispatchers,
 * and silence or a renew signal starts a new round.
 */
package ai.tornenix.shell

import io.nats.client.Connection
import io.nats.client.Dispatcher
import io.nats.client.Message
import java.security.SecureRandom
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.future.await
import kotlinx.coroutines.selects.select
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Subscribes to the `emergency` KV and mirrors it into an [EmergencySet].
 *
 * Each filter is followed by an ephemeral push consumer; `last_per_subject`
 * gives a fresh consumer the latest value of every matching key first, and
 * once that backlog has arrived it replaces the set's contents for the filter.
 */
class EmergencyWatch(
    private val nc: Connection,
    private val deviceId: String,
    private val set: EmergencySet,
    private val scope: CoroutineScope,
    private val log: (String) -> Unit,
) {
    /**
     * Keyed by filter string; start, nodesAre and stop keep it in step with the set's filters.
     */
    private val follows = HashMap<String, Follow>()

    /**
     * Constructing a Follow launches its coroutine, so each entry is live as soon as it is stored.
     */
    fun start() { for (f in set.filters()) follows[f] = Follow(f) }

    fun nodesAre(nodes: List<String>) {
        // Runs first so that filters() below already reflects the new nodes.
        set.nodesAre(nodes)
        val want = set.filters()
        // Filters still wanted keep their running Follow; for example, follows {a,b} with want
        // [b,c] stops a, keeps b and creates c.
        for (f in follows.keys - want.toSet()) follows.remove(f)?.stop()
        for (f in want) if (f !in follows) follows[f] = Follow(f)
    }

    /** Connection restored: renew every follow's consumer now. */
    fun reconnected() { for (f in follows.values) f.reconnected() }

    fun stop() {
        for (f in follows.values) f.stop()
        follows.clear()
    }

    private inner class Follow(private val filter: String) {
        /**
         * Bumped at the start and at the end of each round, so a callback captured with an older
         * `mine` no longer matches.
         */
        private var round = 0
        /**
         * Conflated, so a burst of arrivals collapses into one pending signal, which is all the
         * timeout loop needs.
         */
        private val activity = Channel<Unit>(Channel.CONFLATED)
        private val renew = Channel<Unit>(Channel.CONFLATED)
        private var dispatcher: Dispatcher? = null

        private val job = scope.launch {
            // Its delay is used only after a failed create.
            val backoff = Backoff(1000, 30_000)
            while (isActive) {
                round++
                val mine = round
                val latest = LinkedHashMap<String, JsonObject>()
                var received = 0L
                var expect: Long? = null
                var snapshot = false
                // A fresh 16-character suffix per round keeps a closed round's deliveries off the
                // new subject.
                val inbox = "_INBOX_$deviceId.emergency.${random()}"
                // The snapshot flag makes replace happen at most once per round; afterwards
                // deliver edits the set directly.
                fun settle() {
                    if (!snapshot) {
                        snapshot = true
                        set.replace(filter, latest)
                    }
                }
                fun deliver(msg: Message) {
                    // Signals before the status check, so heartbeats also count as activity.
                    activity.trySend(Unit)
                    if (msg.isStatusMessage) return
                    val nodeId = msg.subject.removePrefix(PREFIX)
                    val operation = msg.headers?.getFirst("KV-Operation")
                    // DEL and PURGE markers, like unparsable payloads, become null, meaning the
                    // node has no entry.
                    val fact = if (operation == "DEL" || operation == "PURGE") null
                    else try {
                        Json.parseToJsonElement(String(msg.data)).jsonObject
                    } catch (_: Throwable) { log("emergency $nodeId is not JSON: ignored"); null }
                    if (snapshot && fact == null) set.remove(filter, nodeId)
                    else if (snapshot) set.put(filter, nodeId, fact!!)
                    else if (fact != null) latest[nodeId] = fact else latest.remove(nodeId)
                    // Status messages returned earlier and are not counted; with num_pending 3,
                    // the third data message settles.
                    received += 1
                    if (expect != null && received >= expect!!) settle()
                }
                // Messages that arrive after this round was abandoned are ignored.
                val current = nc.createDispatcher { msg -> scope.launch { if (round == mine) deliver(msg) } }
                dispatcher = current
                // Subscribes before creating the consumer, because the consumer starts pushing the
                // backlog at once.
                current.subscribe(inbox)
                val pending = try { create(inbox) } catch (_: Exception) { null }
                if (pending != null) {
                    // The backlog may have fully arrived before the reply, so the count is checked
                    // here; a pending count of 0 settles at once with an empty map.
                    expect = pending
                    if (received >= pending) settle()
                    // The consumer was created: start the backoff over.
                    backoff.reset()
                    // Keep following while messages (heartbeats included)
                    // keep arriving; fifteen seconds of silence or a renew
                    // signal recreates the consumer.
                    while (isActive && withTimeoutOrNull(15_000) {
                        // True on activity and false on renew; withTimeoutOrNull yields null after
                        // 15 s, so only true keeps the loop going.
                        select<Boolean> { activity.onReceive { true }; renew.onReceive { false } }
                    } == true) Unit
                }
                // Bumping round before closing invalidates callbacks still in flight.
                dispatcher = null; round++
                try { nc.closeDispatcher(current) } catch (_: Throwable) {}
                // After a successful round ends, a new consumer is created without waiting.
                if (pending == null) delay(backoff.next())
            }
        }

        fun reconnected() { renew.trySend(Unit) }

        /**
         * Cancellation skips the loop's own cleanup, so the dispatcher is closed here.
         */
        fun stop() {
            job.cancel()
            val current = dispatcher
            if (current != null) {
                try { nc.closeDispatcher(current) } catch (_: Throwable) {}
            }
            dispatcher = null
        }

        /**
         * Returns num_pending from the create reply, 0 if it is absent, or null if the reply
         * carries an error.
         */
        private suspend fun create(inbox: String): Long? {
            val name = "dev${random()}"
            val filterSubject = "$PREFIX$filter"
            val config = buildJsonObject {
                put("name", name)
                put("deliver_subject", inbox)
                put("deliver_policy", "last_per_subject")
                put("ack_policy", "none")
                put("replay_policy", "instant")
                put("filter_subject", filterSubject)
                // JetStream durations are nanoseconds: 5 s heartbeats keep activity arriving well
                // within the 15 s timeout.
                put("idle_heartbeat", 5_000_000_000L); put("inactive_threshold", 60_000_000_000L)
                put("mem_storage", true); put("num_replicas", 1)
            }
            val request = buildJsonObject { put("stream_name", "KV_emergency"); put("config", config); put("action", "create") }
            val reply = nc.requestWithTimeout(
                "\$JS.API.CONSUMER.CREATE.KV_emergency.$name.$filterSubject",
                request.toString().toByteArray(),
                Duration.ofSeconds(5),
            ).await()
            val info = Json.parseToJsonElement(String(reply.data)).jsonObject
            if (info["error"] != null) return null
            return info["num_pending"]?.jsonPrimitive?.longOrNull ?: 0L
        }

    }

    private companion object {
        const val PREFIX = "\$KV.emergency."
        private val rng = SecureRandom()
        /**
         * Draws 16 characters from a 36-character alphabet with SecureRandom.
         */
        fun random(): String {
            val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
            return (1..16).map { chars[rng.nextInt(chars.length)] }.joinToString("")
        }

        const val HEARTBEAT_MS = 5_000L
    }
}
