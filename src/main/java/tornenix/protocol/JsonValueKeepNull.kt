/*
 * Serializer for optional JSON values that works only with the JSON format: reading returns the
 * raw element as parsed, and writing turns a Kotlin null into an explicit JSON null.
 */
package tornenix.protocol

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull

@OptIn(ExperimentalSerializationApi::class)
object JsonValueKeepNull : KSerializer<JsonElement?> {

    /**
     * Marked nullable to match the JsonElement? type this serializer handles.
     */
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor.nullable
    override fun deserialize(decoder: Decoder): JsonElement {
        val jsonDecoder = decoder as? JsonDecoder ?: throw SerializationException("Can only be read from JSON")
        // decodeJsonElement reads a JSON null literal as JsonNull, so this never returns a Kotlin
        // null.
        return jsonDecoder.decodeJsonElement()
    }
    // A null value is written as an explicit JSON null instead of being dropped
    override fun serialize(encoder: Encoder, value: JsonElement?) {
        val jsonEncoder = encoder as? JsonEncoder ?: throw SerializationException("Can only be written as JSON")
        jsonEncoder.encodeJsonElement(value ?: JsonNull)
    }
}
