package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Structured error object carried on a failing [EnvelopeResponse].
 *
 * @property code    Stable, machine-readable error code.
 * @property message Human-friendly error message.
 * @property data    Optional additional context. `JsonValueKeepNull`: keep a present `"data":null`.
 */
@Serializable
data class EnvelopeResponseError(
    val code: EnvelopeResponseErrorCode,
    val message: String,
    @Serializable(JsonValueKeepNull::class) val data: JsonElement? = null,
)
