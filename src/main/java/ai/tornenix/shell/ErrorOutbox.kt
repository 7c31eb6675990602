package ai.tornenix.shell

import kotlinx.serialization.json.JsonObject

/**
 * Null becomes an empty object, so callers can read keys without null checks.
 */
internal fun JsonObject?.orEmpty(): JsonObject = this ?: JsonObject(emptyMap())
