/*
 * Builds the JSON objects a shell hands to a platform for each pairing state. Every view carries a
 * "state" key naming it, and the code, enrolling and joined views add the fields that state needs.
 * A null optional input is left out of the object rather than written as JSON null.
 */
package ai.tornenix.shell

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import tornenix.protocol.PairingClaimed

/**
 * The pairing states a shell surfaces, as plain data. A platform turns these into pixels, or not.
 */
object PairingViews {
    fun starting(): JsonObject = buildJsonObject { put("state", "starting") }

    fun unreachable(): JsonObject = buildJsonObject { put("state", "unreachable") }

    fun waiting(): JsonObject = buildJsonObject { put("state", "waiting") }

    fun code(
        code: String,
        qrUrl: String,
        expiresAt: String?,
    ): JsonObject =
        buildJsonObject {
            put("state", "code")
            put("code", code)
            put("qrUrl", qrUrl)
            // When expiresAt is null the key is absent entirely, so readers should test for the
            // key rather than for a null value.
            if (expiresAt != null) put("expiresAt", expiresAt)
        }

    /** Approved; enrolling. */
    fun enrolling(
        nodeName: String,
        organization: String?,
    ): JsonObject =
        buildJsonObject {
            put("state", "enrolling")
            put("nodeName", nodeName)
            if (organization != null) put("organization", organization)
        }

    /** A transient notice over the current view. The state stays; the words pass. */
    fun withNotice(
        view: JsonObject,
        notice: String,
    ): JsonObject = JsonObject(view + ("notice" to JsonPrimitive(notice)))

    fun joined(claim: PairingClaimed): JsonObject =
        buildJsonObject {
            put("state", "joined")
            put("organization", claim.organization)
            // The node's path strings become a JSON array in the same order, so a path of two
            // names yields a two-element array.
            putJsonArray("nodePath") { claim.node.path.forEach { add(JsonPrimitive(it)) } }
            put("deviceName", claim.deviceName)
        }
}
