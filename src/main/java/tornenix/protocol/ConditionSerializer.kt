/*
 * Reads and writes the Condition hierarchy as JSON by looking at object keys, not a type
 * discriminator. Decoding loads the whole element as a JsonObject, picks a concrete serializer by
 * key and decodes again through the same Json instance. Encoding picks the serializer by the
 * value's runtime class.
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

internal object ConditionSerializer : KSerializer<Condition> {
    /**
     * Declares no elements, because the shape is decided per value by the methods below.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("tornenix.protocol.Condition")

    /**
     * Example: {"all":[...],"not":{...}} decodes as ConditionAll because "all" is checked first,
     * and {"type":"where.tag",...} goes to ConditionLeaf.
     */
    override fun deserialize(decoder: Decoder): Condition {
        // Reading the keys needs the JSON tree, so any non-JSON format fails here.
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("Condition can only be read from JSON")
        // Arrays, primitives and null are rejected, since only an object can carry the key that
        // picks the variant.
        val obj = jsonDecoder.decodeJsonElement() as? JsonObject
            ?: throw SerializationException("Condition must be a JSON object")
        // The variant is chosen by which key the object carries, checked in this order.
        return when {
            "all" in obj -> jsonDecoder.json.decodeFromJsonElement(ConditionAll.serializer(), obj)
            "any" in obj -> jsonDecoder.json.decodeFromJsonElement(ConditionAny.serializer(), obj)
            "not" in obj -> jsonDecoder.json.decodeFromJsonElement(ConditionNot.serializer(), obj)
            "type" in obj -> jsonDecoder.json.decodeFromJsonElement(ConditionLeaf.serializer(), obj)
            else -> throw SerializationException("Condition: no variant matches")
        }
    }

    override fun serialize(encoder: Encoder, value: Condition) {
        // Each branch writes its subclass's own fields, and deserialize uses those keys to choose
        // the class again.
        when (value) {
            is ConditionAll -> encoder.encodeSerializableValue(ConditionAll.serializer(), value)
            is ConditionAny -> encoder.encodeSerializableValue(ConditionAny.serializer(), value)
            is ConditionNot -> encoder.encodeSerializableValue(ConditionNot.serializer(), value)
            is ConditionLeaf -> encoder.encodeSerializableValue(ConditionLeaf.serializer(), value)
        }
    }
}
