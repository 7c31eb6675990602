/*
 * Holds the RPC method table keyed by name and checks a JSON params value against a named schema.
 * It returns null when the value conforms, or the first deviation as a message prefixed by the
 * path of the failing field. `failure` picks a branch by schema name, and each branch chains
 * checks with `?:` so the first non-null message wins. Unknown keys are checked first, then each
 * field through the `string` and `integer` helpers with a rule lambda. The nested `upload` and
 * `headers` objects have their own helpers. No state is kept beyond the constant map and regexes.
 */
package ai.tornenix.shell

import java.net.URI
import java.time.OffsetDateTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The RPC method set, keyed by method name, and the runtime validator of each
 * method's params against the schema named by its [RpcMethod].
 */
object RpcSet {
    const val SET = 1L

    /**
     * `associateBy` keeps the last entry for a repeated name, so each name must appear only once
     * for its row to be reachable.
     */
    val methods: Map<String, RpcMethod> =
        listOf(
                RpcMethod("device.describe", false, "rpc-empty-params", true),
                RpcMethod("device.heartbeat", false, "rpc-empty-params", true),
                RpcMethod("job.status", false, "rpc-job-status-params", true),
                RpcMethod("player.restart", false, "rpc-empty-params", true),
                RpcMethod("player.sync", true, "rpc-empty-params", true),
                RpcMethod("device.screenshot", true, "rpc-device-screenshot-params", true),
                RpcMethod("device.identify", false, "rpc-device-identify-params", true),
                RpcMethod("device.reboot", false, "rpc-empty-params", false),
                RpcMethod("device.factoryReset", false, "rpc-empty-params", false),
                RpcMethod("device.update", false, "rpc-device-update-params", false),
                RpcMethod("device.record", true, "rpc-device-record-params", false),
                RpcMethod("device.clearCache", false, "rpc-empty-params", false),
                RpcMethod("sensors.recent", false, "rpc-empty-params", false),
            )
            .associateBy { it.name }

    /**
     * Matches `job_` followed by exactly 26 characters drawn from digits and lowercase letters
     * except i, l, o and u.
     */
    private val JOB_ID = Regex("""^job_[0-9a-hjkmnp-tv-z]{26}$""")
    /**
     * Header names must be 1 to 64 ASCII letters, digits or hyphens.
     */
    private val HEADER = Regex("""^[A-Za-z0-9-]{1,64}$""")

    // ── params enforcement ──

    /** Returns null if [params] conforms to [schema], else the specific deviation. */
    fun failure(schema: String, params: JsonElement): String? {
        // Arrays, primitives and JsonNull are rejected here, before the schema name is looked at,
        // so an unknown schema with non-object params still reports "must be object".
        val o = params as? JsonObject ?: return "params: must be object"
        // Order matters: for job-status, `{"jobId":5,"x":1}` yields "params/x: is not a known
        // field" rather than the type error. `integer` accepts absence, so the record branch
        // checks for `durationS` itself to make it required.
        return when (schema) {
            "rpc-empty-params" -> failureUnknown(o)
            "rpc-job-status-params" ->
                failureUnknown(o, "jobId")
                    ?: string(o, "jobId", "params", required = true) { jobIdRule(it) }
            "rpc-device-identify-params" ->
                failureUnknown(o, "label", "durationS")
                    ?: string(o, "label", "params", required = true) { labelRule(it) }
                    ?: integer(o, "durationS", "params", 1, 60)
            "rpc-device-screenshot-params" ->
                failureUnknown(o, "upload", "maxWidth", "format")
                    ?: upload(o["upload"])
                    ?: integer(o, "maxWidth", "params", 64, 3840)
                    ?: string(o, "format", "params") { formatRule(it) }
            "rpc-device-update-params" ->
                failureUnknown(o, "target")
                    ?: string(o, "target", "params", required = true) { targetRule(it) }
            "rpc-device-record-params" ->
                failureUnknown(o, "upload", "durationS", "resolution")
                    ?: upload(o["upload"])
                    ?: (
                        if (o.containsKey("durationS")) integer(o, "durationS", "params", 1, 20)
                        else "params/durationS: is required"
                    )
                    ?: string(o, "resolution", "params") { resolutionRule(it) }
            else -> "params: no schema $schema"
        }
    }

    /**
     * Only the first unknown key in the object's iteration order is reported.
     */
    private fun failureUnknown(o: JsonObject, vararg known: String): String? =
        o.keys.firstOrNull { it !in known }?.let { "params/$it: is not a known field" }

    private fun jobIdRule(v: String): String? =
        if (JOB_ID.matches(v)) null else """must match pattern "${JOB_ID.pattern}""""

    /**
     * Length counts UTF-16 code units, so a character outside the BMP counts as two.
     */
    private fun labelRule(v: String): String? =
        if (v.isEmpty()) "must NOT have fewer than 1 characters"
        else if (v.length > 64) "must NOT have more than 64 characters" else null

    private fun formatRule(v: String): String? =
        if (v == "jpeg" || v == "png") null else "must be equal to one of the allowed values"

    private fun targetRule(v: String): String? =
        if (v == "os" || v == "player") null else "must be equal to one of the allowed values"

    private fun resolutionRule(v: String): String? =
        if (v in setOf("720p", "1080p", "native")) null else "must be equal to one of the allowed values"

    private fun upload(e: JsonElement?): String? {
        val o = e as? JsonObject
        if (o == null) {
            // An explicit JSON null is a JsonElement but not a JsonObject, so it gets "must be
            // object" rather than "is required".
            return if (e == null) "params/upload: is required" else "params/upload: must be object"
        }
        o.keys.firstOrNull { it !in setOf("url", "headers", "expiresAt") }?.let {
            return "params/upload/$it: is not a known field"
        }
        // `url` and `expiresAt` are required, and `headers` may be absent.
        return string(o, "url", "params/upload", required = true) { urlRule(it) }
            ?: string(o, "expiresAt", "params/upload", required = true) { expiresAtRule(it) }
            ?: headers(o["headers"])
    }

    private fun urlRule(v: String): String? {
        // Besides the http(s) prefix, the value must parse as an absolute URI.
        if (v.length > 4096) return "must NOT have more than 4096 characters"
        if (!Regex("""^https?://""").containsMatchIn(v)) return "must match pattern \"^https?://\""
        val isUri =
            runCatching { URI(v).isAbsolute }.getOrDefault(false)
        return if (isUri) null else "must match format \"uri\""
    }

    /**
     * `OffsetDateTime.parse` needs an explicit offset or `Z`, so a local date-time without one
     * fails.
     */
    private fun expiresAtRule(v: String): String? =
        if (runCatching { OffsetDateTime.parse(v) }.isSuccess) null
        else "must match format \"date-time\""

    private fun headers(e: JsonElement?): String? {
        if (e == null) return null
        val o = e as? JsonObject ?: return "params/upload/headers: must be object"
        // The count limit is checked before any name or value, so nine valid headers still fail
        // here.
        if (o.size > 8) return "params/upload/headers: must NOT have more than 8 properties"
        for ((k, v) in o) {
            if (!HEADER.matches(k)) return "params/upload/headers: property name must be valid"
            val s = (v as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?: return "params/upload/headers/$k: must be string"
            if (s.length > 1024)
                return "params/upload/headers/$k: must NOT have more than 1024 characters"
        }
        return null
    }

    /** string: absent → nothing unless required; must-be-string; failed [rule] → named. */
    private fun string(
        o: JsonObject,
        field: String,
        at: String,
        required: Boolean = false,
        rule: (String) -> String?,
    ): String? {
        // A present JSON null is non-null here, so it falls through to "must be string".
        val e = o[field] ?: return if (required) "$at/$field: is required" else null
        val s = (e as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: return "$at/$field: must be string"
        rule(s)?.let { return "$at/$field: $it" }
        return null
    }

    private fun integer(o: JsonObject, field: String, at: String, min: Long, max: Long): String? {
        // Absence is accepted; callers needing a required integer must check presence first.
        val raw = o[field] ?: return null
        // A JSON integer, or an unquoted number without a fractional part (e.g. `3.0`);
        // quoted values are strings and rejected.
        val prim = raw as? JsonPrimitive
        val n: Long
        if (prim != null && !prim.isString) {
            // `longOrNull` fails for `3.0` and for numbers beyond Long range, so those fall back
            // to a double. `3.0` gives 3. `2.5` fails the `% 1.0` check. `true` and JsonNull give
            // no double and are rejected. `1e30` saturates to Long.MAX_VALUE and then fails the
            // upper bound.
            n = prim.longOrNull ?: run {
                val d = prim.content.toDoubleOrNull()
                if (d == null || d % 1.0 != 0.0) return "$at/$field: must be integer"
                d.toLong()
            }
        } else {
            return "$at/$field: must be integer"
        }
        // Both bounds are inclusive. A `maxWidth` of 63 yields "must be >= 64".
        return when {
            n < min -> "$at/$field: must be >= $min"
            n > max -> "$at/$field: must be <= $max"
            else -> null
        }
    }
}
