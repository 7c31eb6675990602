package ai.tornenix.player

import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tornenix.backend.Backend

/** The shell as the app joins it (the bundled configuration, AndroidPlatform) against the backend stand-in and its nats-server. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class BackendTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun pairsSyncsAndAnswers() {
        // Pairing: the code the page shows is claimed, and the device joins with its own certificate and heartbeat.
        PairedShell(tmp).use { s ->
            with(s) {
                val described = backend.call(id, "device.describe").reply
                assertEquals("1", described["result"]?.jsonObject?.text("rpcSet"))
                val foreign = """{"v":0,"id":"req_0123456789","tenantId":"ten_other","method":"device.describe","params":{},"from":{"principal":"t"},"sentAt":"2026-01-01T00:00:00Z"}"""
                assertEquals("invalid_params", backend.request(id, "device.describe", foreign).reply["error"]?.jsonObject?.text("code"))

                // A state: the page is told, and the blob it asks for is fetched and checked against its hash.
                val blob = tmp.newFile("a.txt").apply { writeText("hello") }
                backend.publishState(id, listOf(blob))
                frame("shell.state")
                page("""{"type":"page.prepare","id":7,"blobs":["${Backend.sha256(blob.readBytes())}"]}""")
                assertEquals("ready", reply(7)?.text("status"))
            }
        }
    }
}
