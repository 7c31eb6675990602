/*
 * Reads and writes LayoutPaint as JSON, picking the concrete variant from which keys the object
 * holds. Reading needs a JSON decoder, takes the whole element as a JsonObject, then decodes it
 * again with that variant's own serializer, while writing delegates by runtime type.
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

internal object LayoutPaintSerializer : KSerializer<LayoutPaint> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("tornenix.protocol.LayoutPaint")

    override fun deserialize(decoder: Decoder): LayoutPaint {
        // Other formats are rejected because the variant is chosen by inspecting the JSON tree.
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("LayoutPaint can only be read from JSON")
        val element = jsonDecoder.decodeJsonElement() as? JsonObject
            ?: throw SerializationException("LayoutPaint must be a JSON object")
        // A "value" key wins over "gradient" when both appear, so {"value":…,"gradient":…} becomes
        // LayoutColor; an object with neither key throws.
        return when {
            "value" in element -> jsonDecoder.json.decodeFromJsonElement(LayoutColor.serializer(), element)
            "gradient" in element -> jsonDecoder.json.decodeFromJsonElement(LayoutPaintVariant1.serializer(), element)
            else -> throw SerializationException("LayoutPaint: no variant matches")
        }
    }

    /**
     * With no else branch, this when stays exhaustive only while these two classes are
     * LayoutPaint's sole subtypes.
     */
    override fun serialize(encoder: Encoder, value: LayoutPaint) = when (value) {
        is LayoutColor -> encoder.encodeSerializableValue(LayoutColor.serializer(), value)
        is LayoutPaintVariant1 -> encoder.encodeSerializableValue(LayoutPaintVariant1.serializer(), value)
    }
}
