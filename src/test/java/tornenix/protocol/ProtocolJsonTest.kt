/*
 * Looks up a root's serializer in ProtocolJson.rootSerializers and the Json that forSchema gives
 * for the same name, then decodes and encodes with the pair. It checks that a round trip leaves
 * null fields out, that a strict schema throws on an extra key, and that a read schema ignores
 * extra keys at every depth.
 */
package tornenix.protocol

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Schema roots read and written the way a caller names them: by schema name. */
class ProtocolJsonTest {

    /**
     * The cast lets one helper serve every root type; getValue throws for a name that is not in
     * the map.
     */
    @Suppress("UNCHECKED_CAST")
    private fun serializer(name: String) = ProtocolJson.rootSerializers.getValue(name) as KSerializer<Any>

    private fun decode(name: String, text: String): Any =
        ProtocolJson.forSchema(name).decodeFromString(serializer(name), text)

    private fun encode(name: String, value: Any): String =
        ProtocolJson.forSchema(name).encodeToString(serializer(name), value)

    private fun tree(text: String): JsonElement = Json.parseToJsonElement(text)

    @Test
    fun rootDecodesAndEncodesBackToTheSameJson() {
        // The type key is present in the text but is not a constructor argument of
        // ShellSettingsResult, yet it must be written back for the trees to match.
        val text = """{"type":"settings.result","action":"wifi","ok":false,"error":"Enter the network's passphrase."}"""
        val read = decode("shell-settings", text)
        assertEquals(
            ShellSettingsResult(action = ShellSettingsResultAction.Wifi, ok = false, error = "Enter the network's passphrase."),
            read,
        )
        // Null fields are left out rather than written as null.
        assertEquals(tree(text), tree(encode("shell-settings", read)))
    }

    @Test
    fun unknownKeysAreRefusedByStrictSchemasAndDroppedByReadSchemas() {
        // rpc-device-clear-cache-result is not a read schema: the strict reader refuses extra keys.
        assertEquals(RpcDeviceClearCacheResult(4096), decode("rpc-device-clear-cache-result", """{"freedBytes":4096}"""))
        assertThrows(SerializationException::class.java) {
            decode("rpc-device-clear-cache-result", """{"freedBytes":4096,"extra":1}""")
        }
        // pairing-code-reply is a read schema, down to its nested classes.
        val reply = decode(
            "pairing-code-reply",
            """{"v":1,"extra":true,"claimed":{"v":1,"tenantId":"t","deviceId":"d","organization":"o",
               "node":{"id":"n","name":"Lobby","path":["n"],"floor":3},"deviceName":"Screen 1",
               "trustedKeys":[],"claimedAt":"2025-01-01T00:00:00Z"}}""",
        ) as PairingCodeReply
        // The nested node's floor key is an extra key, dropped without error, so the node compares
        // equal with only id, name and path.
        assertEquals(PairingClaimedNode("n", "Lobby", listOf("n")), reply.claimed!!.node)
        // A key that is absent decodes as null.
        assertEquals(null, reply.code)
    }
}
