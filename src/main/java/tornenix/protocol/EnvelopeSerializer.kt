/*
 * Turns JSON into an Envelope by first decoding the input into a whole JSON object, then choosing
 * the request or response serializer from its keys and decoding that same object again. Encoding
 * picks the serializer from the value's runtime type.
 */
package tornenix.protocol

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject

/**
 * Branches on the wire shape: an object carrying `tenantId` is a request; one without is a
 * response.
 */
internal object EnvelopeSerializer : KSerializer<Envelope> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("tornenix.protocol.Envelope")

    override fun deserialize(decoder: Decoder): Envelope {
        // The key check needs the whole tree before any type is chosen, so formats other than JSON
        // are rejected.
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("Envelope can only be read from JSON")
        val element = jsonDecoder.decodeJsonElement() as? JsonObject
            ?: throw SerializationException("Envelope must be a JSON object")
        // Only the key's presence counts, so `{"tenantId":null}` still takes the request path.
        return if (element.containsKey("tenantId")) {
            // Decoding through the caller's `json` instance keeps its configuration for the chosen
            // subtype.
            jsonDecoder.json.decodeFromJsonElement(EnvelopeRequest.serializer(), element)
        } else {
            jsonDecoder.json.decodeFromJsonElement(EnvelopeResponse.serializer(), element)
        }
    }

    override fun serialize(encoder: Encoder, value: Envelope) {
        when (value) {
            is EnvelopeRequest -> encoder.encodeSerializableValue(EnvelopeRequest.serializer(), value)
            is EnvelopeResponse -> encoder.encodeSerializableValue(EnvelopeResponse.serializer(), value)
        }
    }
}
