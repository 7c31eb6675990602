package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Response envelope. Success carries `result`; failure carries `error`. `jobId` is optional.
 */
@Serializable
public data class EnvelopeResponse(
    override val v: Long,
    val id: String,
    /**
     * Serialized with [JsonValueKeepNull] rather than the default `JsonElement` serializer.
     */
    @Serializable(with = JsonValueKeepNull::class) val result: JsonElement? = null,
    val jobId: String? = null,
    val error: EnvelopeResponseError? = null,
) : Envelope
