package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A source's JSON payload together with the metadata carried beside it:
 * the request parameters, fetch and expiry times, a staleness flag and
 * optional [attribution].
 */
@Serializable
data class DataAnswer(
    val source: String,
    val params: Map<String, JsonElement>,
    val fetchedAt: String,
    val expiresAt: String,
    val stale: Boolean,
    val attribution: DataAnswerAttribution? = null,
    val data: JsonElement,
)
