package ai.tornenix.shell

import io.nats.client.Connection
import io.nats.client.Dispatcher
import io.nats.client.Message
import java.security.SecureRandom
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Live view of this device's `$KV.state.<deviceId>`. A consumer starting at `last_per_subject`
 * hands over the current value on the first delivery when one exists, then tails every PUT of
 * just this key; deleted or purged values are skipped.
 *
 * If the broker evicts the consumer, the subscription Dispatcher stays valid but nothing ever
 * arrives again. Any delivery on the deliver subject, heartbeats included, counts as activity;
 * a reconnect or a period of silence forces the consumer to be renewed.
 */
class StateWatch(
    private val nc: Connection,
    private val deviceId: String,
    private val onValue: (String) -> Unit,
) {
    private val subject = "\$KV.state.$deviceId"
    private var dispatcher: Dispatcher? = null
    private var job: Job? = null
    /**
     * Conflated: many signals before the loop reads them collapse into one.
     */
    private val activity = Channel<Unit>(Channel.CONFLATED)
    private val renew = Channel<Unit>(Channel.CONFLATED)

    fun start(scope: CoroutineScope) {
        job = scope.launch {
            val backoff = Backoff(1000L, 30000L, 0.0)
            while (isActive) {
                // A fresh inbox each round keeps late deliveries from the previous consumer out of
                // the new dispatcher.
                val inbox = "_INBOX_$deviceId.state.${random()}"
                val disp = nc.createDispatcher { msg: Message -> onMessage(msg) }
                dispatcher = disp
                disp.subscribe(inbox)
                // A thrown request or timeout counts as a failed create.
                val ok = try { create(inbox) } catch (_: Exception) { false }
                if (ok) {
                    backoff.reset()
                    var alive = true
                    while (alive && isActive) {
                        // Three missed 5 s heartbeats with no delivery time out to null, which
                        // ends this consumer just like a renew signal.
                        alive = withTimeoutOrNull(15_000L) {
                            select<Boolean> {
                                activity.onReceive { true }
                                renew.onReceive { false }
                            }
                        } ?: false
                    }
                }
                runCatching { nc.closeDispatcher(disp) }
                // Waits only after a failed create; a renewal after a live consumer starts the
                // next one at once.
                if (!ok) delay(backoff.next())
            }
        }
    }

    /** Forces an immediate renewal of the consumer. */
    fun reconnected() { renew.trySend(Unit) }

    fun stop() {
        job?.cancel()
        dispatcher?.let { runCatching { nc.closeDispatcher(it) } }
    }

    private fun onMessage(m: Message) {
        // Signalled before any filtering, so status messages also count as activity.
        activity.trySend(Unit)
        if (m.isStatusMessage) return // heartbeats/flow-control: proof of life only
        val op = m.headers?.getFirst("KV-Operation")
        if (op == "DEL" || op == "PURGE") return
        onValue(String(m.data, Charsets.UTF_8))
    }

    private suspend fun create(inbox: String): Boolean {
        // A new name each round avoids clashing with an old consumer the server has not yet
        // removed.
        val name = "dev${random()}"
        val cfg = buildJsonObject {
            put("name", name)
            put("deliver_subject", inbox)
            put("deliver_policy", "last_per_subject")
            put("ack_policy", "none")
            put("replay_policy", "instant")
            put("filter_subject", subject)
            // Durations are in nanoseconds: 5 s heartbeat, 60 s before the server drops an
            // abandoned consumer.
            put("idle_heartbeat", 5_000_000_000L)
            put("inactive_threshold", 60_000_000_000L)
            put("mem_storage", true)
            put("num_replicas", 1)
        }
        val req = buildJsonObject {
            put("stream_name", "KV_state")
            put("config", cfg)
            put("action", "create")
        }
        val resp = nc.requestWithTimeout("\$JS.API.CONSUMER.CREATE.KV_state.$name.$subject",
            req.toString().toByteArray(Charsets.UTF_8), Duration.ofSeconds(5)).await()
        // Any reply without an "error" field counts as success.
        return Json.parseToJsonElement(String(resp.data, Charsets.UTF_8)).jsonObject["error"] == null
    }

    /**
     * One-shot read of the current value via a direct get (one request, no consumer). Returns null
     * when there is no value, or when the last operation on the key was a delete or purge.
     */
    suspend fun get(timeout: Duration = Duration.ofSeconds(5)): String? {
        val resp = nc.requestWithTimeout("\$JS.API.DIRECT.GET.KV_state.$subject", null, timeout).await()
        // A status reply, such as no message found, means no value.
        if (resp.isStatusMessage) return null
        val op = resp.headers?.getFirst("KV-Operation")
        if (op == "DEL" || op == "PURGE") return null
        return String(resp.data, Charsets.UTF_8)
    }

    private companion object {
        @Deprecated("")
        const val HEARTBEAT_MS = 5000L

        // Random suffix for inbox and consumer names.
        val rng = SecureRandom()
        /**
         * 16 characters, each drawn from a 36-character alphabet.
         */
        fun random(): String = (1..16).map { "abcdefghijklmnopqrstuvwxyz0123456789"[rng.nextInt(36)] }.joinToString("")
    }
}
