package ai.tornenix.shell

import io.nats.client.Connection
import io.nats.client.Dispatcher
import io.nats.client.Message
import io.nats.client.impl.Headers
import java.security.SecureRandom
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import tornenix.protocol.DeviceJobEvent
import tornenix.protocol.DeviceJobEventError
import tornenix.protocol.DeviceJobEventErrorCode
import tornenix.protocol.DeviceJobEventState
import tornenix.protocol.ProtocolJson

/**
 * Answers `rpc.dev.<device>.<method>` requests on the live connection and publishes
 * `evt.dev.<device>.job.<jobId>` events for job methods; answers and jobs are kept in [RpcStore].
 */
class RpcResponder(
    private val tenantId: String,
    private val deviceId: String,
    private val store: RpcStore,
    /** Handlers by method name, consulted on every request. */
    private val handlers: Map<String, MethodHandler>,
    private val scope: CoroutineScope,
    /** Whether a method can be answered right now — checked on every request. */
    private val available: (String) -> Boolean = { true },
    /** Reports an unexpected handler exception together with where it came from. */
    private val report: (Throwable, String) -> Unit = { _, _ -> },
) {
    private var dispatcher: Dispatcher? = null
    private var nc: Connection? = null
    private val random = SecureRandom()

    /** The registered methods that are currently available. */
    val methods: List<String>
        get() = handlers.keys.filter { available(it) }

    /** Subscribes on a fresh connection, then re-publishes the job events the store holds
     *  as interrupted and clears them. */
    fun attach(conn: Connection) {
        // Drops any earlier subscription first, so a re-attach never leaves two dispatchers
        // answering the same subjects.
        detach()
        nc = conn
        val d =
            conn.createDispatcher { msg -> scope.launch { onRequest(conn, msg) } }
        d.subscribe("rpc.dev.$deviceId.>")
        dispatcher = d
        // Copies the held events to a list and publishes that copy; the store is cleared only
        // after all of them have been published.
        val lost = store.interrupted.toList()
        lost.forEach { publish(it) }
        store.interrupted.clear()
    }

    fun detach() {
        // A failure to close, for example on a connection that is already closed, still lets
        // detach reset both fields.
        dispatcher?.let { runCatching { nc?.closeDispatcher(it) } }
        dispatcher = null
        nc = null
    }

    private fun publish(event: DeviceJobEvent) {
        // With no connection attached, the event is not published.
        val conn = nc ?: return
        runCatching {
            conn.publish(
                "evt.dev.$deviceId.job.${event.jobId}",
                ProtocolJson.json.encodeToString(DeviceJobEvent.serializer(), event).toByteArray(),
            )
        }
    }

    private fun newJobId(): String {
        // 26 symbols of Crockford base32.
        return "job_" +
            (1..26).map { BASE32[random.nextInt(BASE32.length)] }.joinToString("")
    }

    internal suspend fun onRequest(conn: Connection, msg: Message) {
        // Everything after the prefix is the method, since the `>` subscription can match subjects
        // with several further tokens.
        val method = msg.subject.removePrefix("rpc.dev.$deviceId.")
        val request =
            runCatching {
                // A body that does not parse, or is not a JSON object, becomes an empty object and
                // is then refused for lacking an id.
                ProtocolJson.json.parseToJsonElement(String(msg.data)) as? JsonObject
            }.getOrNull() ?: JsonObject(emptyMap())
        // Only a JSON string of 8 to 64 characters counts; a numeric id is treated as missing.
        val id = (request["id"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?.takeIf { it.length in 8..64 }
        // The reply carries a child of the inbound traceparent.
        val trace = Trace.child(msg.headers?.getFirst("traceparent"))
        // A reply that fails to publish is dropped; the caller's timeout covers it.
        val reply: (String) -> Unit = { body ->
            msg.replyTo?.let { to ->
                runCatching {
                    val headers =
                        trace?.let { tp -> Headers().add("traceparent", tp) }
                    conn.publish(to, headers, body.toByteArray())
                }
            }
        }

        if (id == null) {
            // The refusal goes out with the id "invalid-request".
            refuse(reply, id, "invalid_params", "Not a request: no id of 8 to 64 characters.")
            return
        }
        // The version must be the number 0; the string "0" gives null and is refused.
        val version = (request["v"] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
        if (version != 0) {
            refuse(reply, id, "invalid_params", "Not a v0 request for this device and method.")
            return
        }
        if ((request["tenantId"] as? JsonPrimitive)?.contentOrNull != tenantId) {
            refuse(reply, id, "invalid_params", "Not a v0 request for this device and method.")
            return
        }
        if ((request["method"] as? JsonPrimitive)?.contentOrNull != method) {
            refuse(reply, id, "invalid_params", "Not a v0 request for this device and method.")
            return
        }

        // A request id that was already answered gets the stored answer again.
        store.answer(id)?.let { reply(it); return }

        val spec = RpcSet.methods[method]
        // A registered handler that is not currently available is refused as unsupported.
        val handler = handlers[method]?.takeIf { available(method) }
        if (spec == null || handler == null) {
            refuse(reply, id, "unsupported", "This player does not answer $method.")
            return
        }

        // A missing or JSON null params is treated as an empty object.
        val params = request["params"]?.takeIf { it != JsonNull } ?: JsonObject(emptyMap())
        val failure = RpcSet.failure(spec.params, params)
        if (failure != null) {
            refuse(reply, id, "invalid_params", failure)
            return
        }

        // One running job per method.
        if (spec.job) {
            store.running(method)?.let { existing ->
                refuse(
                    reply,
                    id,
                    "busy",
                    "$method is running as ${existing.jobId}.",
                    buildJsonObject { put("jobId", existing.jobId) },
                )
                return
            }
        }

        if (spec.job) {
            val jobId = newJobId()
            val accepted = jobEvent(jobId, id, method, DeviceJobEventState.Running)
            // The job is stored and answered before the handler runs.
            store.putJob(accepted)
            val answer = buildJsonObject {
                put("v", 0)
                put("id", id)
                put("jobId", jobId)
            }.toString()
            // The answer is stored before replying, so a repeated request id gets the same jobId
            // and does not start a second job.
            store.putAnswer(id, answer)
            reply(answer)
            publish(accepted)
            val terminal: DeviceJobEvent =
                try {
                    jobEvent(
                        jobId,
                        id,
                        method,
                        DeviceJobEventState.Succeeded,
                        handler.run(params.jsonObject),
                    )
                } catch (e: JobFailure) {
                    // The job failure's own code is kept, and its message is cut to 1000
                    // characters.
                    jobEvent(jobId, id, method, DeviceJobEventState.Failed,
                        error = DeviceJobEventError(e.code, (e.message ?: "").take(1000)))
                } catch (e: Exception) {
                    // Any other exception is reported and recorded as an Internal failure, so a
                    // job always ends in a terminal event.
                    report(e, "rpc.$method")
                    jobEvent(jobId, id, method, DeviceJobEventState.Failed,
                        error = DeviceJobEventError(DeviceJobEventErrorCode.Internal, (e.message ?: e.toString()).take(1000)))
                }
            store.putJob(terminal)
            publish(terminal)
            return
        }

        // Immediate methods answer within IMMEDIATE_MS; the answer is stored before replying.
        var result: JsonElement = JsonNull
        val answer = try {
            result = withTimeout(IMMEDIATE_MS) {
                handler.run(params.jsonObject)
            }
            buildJsonObject {
                put("v", 0)
                put("id", id)
                put("result", result)
            }.toString()
        } catch (e: TimeoutCancellationException) {
            // A timeout is refused rather than stored, so a retry with the same id runs the
            // handler again.
            refuse(reply, id, "internal",
                "took longer than ${IMMEDIATE_MS / 1000} s")
            return
        } catch (e: RpcRefusal) {
            // A handler's own typed error; not stored as an answer.
            refuse(reply, id, e.code, e.message ?: e.code, e.data)
            return
        } catch (e: Exception) {
            report(e, "rpc.$method")
            refuse(reply, id, "internal", e.message ?: e.toString())
            return
        }
        store.putAnswer(id, answer)
        reply(answer)
        // Runs after the reply has been sent.
        handler.after(params.jsonObject, result)
    }

    /** An error reply. Refusals are not stored as answers, so a later request may succeed. */
    private fun refuse(
        reply: (String) -> Unit,
        id: String?,
        code: String,
        message: String,
        data: JsonElement? = null,
    ) {
        reply(
            buildJsonObject {
                put("v", 0)
                // The id is null only for the refusal of a request that has no usable id.
                put("id", id ?: "invalid-request")
                put("error", buildJsonObject {
                    put("code", code)
                    put("message", message.take(1000))
                    data?.let { put("data", it) }
                })
            }.toString(),
        )
    }

    /** One job-lifecycle event, stamped with the current time. */
    private fun jobEvent(
        jobId: String,
        id: String,
        method: String,
        state: DeviceJobEventState,
        result: JsonElement? = null,
        error: DeviceJobEventError? = null,
    ) = DeviceJobEvent(
        v = 0,
        jobId = jobId,
        requestId = id,
        method = method,
        state = state,
        at = Instant.now().toString(),
        result = result,
        error = error,
    )

    companion object {
        // 2,000 ms; the timeout message divides this by 1000 and reads "2 s".
        const val IMMEDIATE_MS = 2_000L
        // 32 symbols, so each draw gives 5 bits; 26 draws give 130 bits, and a job id is 30
        // characters including "job_".
        private const val BASE32 = "0123456789abcdefghjkmnpqrstvwxyz"

        /** The method names as a JSON array. */
        fun names(methods: List<String>): JsonArray = JsonArray(methods.map { JsonPrimitive(it) })
    }
}
