/*
 * Tests the custom serializers that choose a variant from the keys an object holds. Conditions
 * nest all, any and not around typed leaves. Layout bindings are a table or a source, envelopes
 * are a request when tenantId is present and a response otherwise, and paints are a color or a
 * gradient. Every case decodes, compares with the expected Kotlin value, and encodes back to the
 * same JSON tree. Inputs matching no variant must throw SerializationException.
 */
package tornenix.protocol

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The serializers that pick a variant by the keys an object carries. */
class SerializersTest {
    private val json = ProtocolJson.json

    /**
     * Parsing both sides compares JSON values, so key order and whitespace do not count.
     */
    private fun assertSameJson(expected: String, actual: String) =
        assertEquals(Json.parseToJsonElement(expected), Json.parseToJsonElement(actual))

    @Test
    fun conditionsNestAllAnyNotAndLeaves() {
        val text = """{"all":[{"any":[{"type":"time.daysOfWeek","days":["saturday","sunday"]},
            {"not":{"type":"time.range","from":"09:00","to":"17:00"}}]},{"type":"time.range","from":"06:00","to":"22:00"}]}"""
        // The outer all holds an any, of a weekend leaf and a not around a time range, followed by
        // a second time range. The expected value below mirrors this nesting exactly.
        val condition = json.decodeFromString(Condition.serializer(), text)
        val weekend = ConditionLeafTimeDaysOfWeek(listOf(ConditionLeafTimeDaysOfWeekDay.Saturday, ConditionLeafTimeDaysOfWeekDay.Sunday))
        assertEquals(
            ConditionAll(listOf(
                ConditionAny(listOf(weekend, ConditionNot(ConditionLeafTimeRange("09:00", "17:00")))),
                ConditionLeafTimeRange("06:00", "22:00"),
            )),
            condition,
        )
        // Encoding must write each variant back under its own key, with leaves carrying their
        // type.
        assertSameJson(text, json.encodeToString(Condition.serializer(), condition))
        // The first key in the order all, any, not, type decides (the read schema drops the rest).
        assertEquals(ConditionAll(emptyList()), ProtocolJson.forSchema("condition").decodeFromString(Condition.serializer(), """{"type":"x","all":[]}"""))
        // No known key, an array instead of an object, and an unknown leaf type all fail; the
        // input is passed as the assertion message so a failure names it.
        for (bad in listOf("{}", "[]", """{"type":"no.such.leaf"}""")) {
            assertThrows(bad, SerializationException::class.java) { json.decodeFromString(Condition.serializer(), bad) }
        }
    }

    @Test
    fun layoutBindingsAreTablesOrSources() {
        val field = """{"table":"prices","row":2,"column":"eur","fallback":"-","source":"feed"}"""
        val screen = """{"source":"screen","field":"timeZone"}"""
        val s = LayoutBindingSerializer
        // A table key wins even beside a source key.
        assertEquals(LayoutFieldBinding("prices", 2, "eur", fallback = "-", source = "feed"), json.decodeFromString(s, field))
        // Without a table key, the source key selects LayoutScreenBinding.
        assertEquals(LayoutScreenBinding("screen", LayoutScreenBindingField.TimeZone), json.decodeFromString(s, screen))
        assertSameJson(field, json.encodeToString(s, json.decodeFromString(s, field)))
        assertSameJson(screen, json.encodeToString(s, json.decodeFromString(s, screen)))
        // An object with neither a table nor a source key matches no binding.
        assertThrows(SerializationException::class.java) { json.decodeFromString(s, """{"fallback":"-"}""") }
    }

    @Test
    fun envelopesWithATenantAreRequestsAndOthersResponses() {
        val request = """{"v":1,"id":"r1","tenantId":"t","method":"device.clearCache",
            "from":{"principal":"ops"},"sentAt":"2025-01-01T00:00:00Z"}"""
        // The presence of tenantId selects EnvelopeRequest.
        val read = json.decodeFromString(Envelope.serializer(), request)
        // Fields the text leaves out, such as params, take their defaults, and the round trip
        // below writes them out again.
        assertEquals(EnvelopeRequest(1, "r1", "t", "device.clearCache", from = EnvelopeRequestFrom("ops"), sentAt = "2025-01-01T00:00:00Z"), read)
        assertSameJson(request, json.encodeToString(Envelope.serializer(), read))
        val response = """{"v":1,"id":"r1","result":{"freedBytes":10}}"""
        // A response keeps result as a raw JSON element; the caller decodes it later with the
        // method's own result serializer.
        val answer = json.decodeFromString(Envelope.serializer(), response) as EnvelopeResponse
        assertEquals(10L, json.decodeFromJsonElement(RpcDeviceClearCacheResult.serializer(), answer.result!!).freedBytes)
        assertSameJson(response, json.encodeToString(Envelope.serializer(), answer))
    }

    @Test
    fun aPresentNullIsKeptApartFromAnAbsentValue() {
        val nulled = json.decodeFromString(Envelope.serializer(), """{"v":1,"id":"a","result":null}""") as EnvelopeResponse
        val absent = json.decodeFromString(Envelope.serializer(), """{"v":1,"id":"a"}""") as EnvelopeResponse
        // A null that is written decodes to JsonNull, while a missing key decodes to Kotlin null,
        // and each encodes back the way it came.
        assertEquals(JsonNull, nulled.result)
        assertEquals(null, absent.result)
        assertSameJson("""{"v":1,"id":"a","result":null}""", json.encodeToString(Envelope.serializer(), nulled))
        assertSameJson("""{"v":1,"id":"a"}""", json.encodeToString(Envelope.serializer(), absent))
        // The same distinction holds for a data.compare leaf's value.
        val compare = """{"type":"data.compare","table":"t","column":"c","op":"eq","value":null}"""
        val leaf = json.decodeFromString(Condition.serializer(), compare) as ConditionLeafDataCompare
        assertEquals(JsonNull, leaf.value)
        assertSameJson(compare, json.encodeToString(Condition.serializer(), leaf))
        // The text contains "null" only once, so the replacement turns the value into the number
        // 3.
        assertEquals(JsonPrimitive(3), (json.decodeFromString(Condition.serializer(), compare.replace("null", "3")) as ConditionLeafDataCompare).value)
    }

    @Test
    fun paintsAreColorsOrGradients() {
        val color = """{"value":"#ff0000"}"""
        val gradient = """{"gradient":{"kind":"linear","stops":[{"color":{"value":"#000000"},"at":0.0},{"color":{"value":"#ffffff"},"at":1.0}]}}"""
        val s = LayoutPaint.serializer()
        assertEquals(LayoutColor("#ff0000"), json.decodeFromString(s, color))
        // A gradient key selects LayoutPaintVariant1, while a value key selects LayoutColor.
        val paint = json.decodeFromString(s, gradient) as LayoutPaintVariant1
        assertEquals(LayoutGradientKind.Linear, paint.gradient.kind)
        assertEquals(listOf(LayoutColor("#000000"), LayoutColor("#ffffff")), paint.gradient.stops.map { it.color })
        // Encoding a bare LayoutColor with the LayoutPaint serializer writes the color object
        // unwrapped.
        assertSameJson(color, json.encodeToString(s, LayoutColor("#ff0000")))
        assertSameJson(gradient, json.encodeToString(s, paint))
        // A token key matches neither variant.
        assertThrows(SerializationException::class.java) { json.decodeFromString(s, """{"token":"brand"}""") }
    }
}
