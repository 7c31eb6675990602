/*
 * Reads a binding by parsing the whole value into a JsonObject first. It then picks a variant
 * serializer from the keys present and decodes that same element again with it. Writing hands the
 * value straight to the matching variant serializer, so no extra type field is added to the
 * output.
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
 * Discriminates [LayoutBinding] by unique key presence rather than a `kind`
 * field: a binding carrying a `table` key is a [LayoutFieldBinding], one
 * carrying a `source` key is a [LayoutScreenBinding].
 */
public object LayoutBindingSerializer : KSerializer<LayoutBinding> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("tornenix.protocol.LayoutBinding")

    override fun deserialize(decoder: Decoder): LayoutBinding {
        // Only the JSON format is accepted, because choosing a variant means looking at the parsed
        // object's keys before decoding.
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("LayoutBinding can only be read from JSON")
        val obj = jsonDecoder.decodeJsonElement() as? JsonObject
            ?: throw SerializationException("LayoutBinding must be a JSON object")
        // `table` is tested first, so an object holding both keys becomes a LayoutFieldBinding. An
        // object with neither key is rejected.
        return when {
            "table" in obj ->
                jsonDecoder.json.decodeFromJsonElement(LayoutFieldBinding.serializer(), obj)
            "source" in obj ->
                jsonDecoder.json.decodeFromJsonElement(LayoutScreenBinding.serializer(), obj)
            else -> throw SerializationException("LayoutBinding: no variant matches")
        }
    }

    override fun serialize(encoder: Encoder, value: LayoutBinding) {
        when (value) {
            is LayoutFieldBinding -> encoder.encodeSerializableValue(LayoutFieldBinding.serializer(), value)
            is LayoutScreenBinding -> encoder.encodeSerializableValue(LayoutScreenBinding.serializer(), value)
        }
    }
}
