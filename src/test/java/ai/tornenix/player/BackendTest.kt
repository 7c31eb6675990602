package ai.tornenix.player

import ai.tornenix.shell.Shell
import android.os.Looper
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import tornenix.backend.Backend

/** The shell as the app joins it (the bundled configuration, AndroidPlatform) against the backend stand-in and its nats-server. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class BackendTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun pairsSyncsAndAnswers() {
        val ports = List(3) { ServerSocket(0).use { it.localPort } }
        Backend(ports[0], ports[1], ports[2]) {}.start(tmp.newFolder("backend")).use { backend ->
            val app = RuntimeEnvironment.getApplication()
            // Room for content: StatFs reports none under Robolectric unless told.
            ShadowStatFs.registerStats(app.filesDir.apply { mkdirs() }, 1 shl 20, 1 shl 19, 1 shl 19)
            // The bundled configuration, moved to this run's ports.
            val bundled = (PlayerService.load(app) as DeviceConfig.Loaded.Ready).config
            val config = bundled.copy(servers = listOf("tls://127.0.0.1:${ports[0]}"), pairing = bundled.pairing!!.copy(url = backend.pairingUrl))
            val platform = AndroidPlatform(app, app.filesDir)
            // This test plays the page.
            val frames = CopyOnWriteArrayList<JsonObject>()
            platform.page.attach({ frames += Json.parseToJsonElement(it).jsonObject }, {})
            val shell = Shell(config, platform)
            shell.start()
            platform.page.receive("""{"type":"page.hello"}""")
            platform.page.receive("""{"type":"page.ready"}""")
            try {
                // Pairing: the code the device shows is claimed, and the device joins with its own certificate.
                val code = until { frames.firstNotNullOfOrNull { (it["pairing"] as? JsonObject)?.get("view")?.jsonObject?.text("code") } }
                val id = backend.claim(code).deviceId
                until { backend.devices[id]?.heartbeat }

                val described = backend.call(id, "device.describe").reply
                assertEquals("1", described["result"]?.jsonObject?.text("rpcSet"))
                val foreign = """{"v":0,"id":"req_0123456789","tenantId":"ten_other","method":"device.describe","params":{},"from":{"principal":"t"},"sentAt":"2026-01-01T00:00:00Z"}"""
                assertEquals("invalid_params", backend.request(id, "device.describe", foreign).reply["error"]?.jsonObject?.text("code"))

                // A state: the page is told, and the blob it asks for is fetched and checked against its hash.
                val blob = tmp.newFile("a.txt").apply { writeText("hello") }
                backend.publishState(id, listOf(blob))
                until { frames.firstOrNull { it.text("type") == "shell.state" } }
                platform.page.receive("""{"type":"page.prepare","id":7,"blobs":["${Backend.sha256(blob.readBytes())}"]}""")
                val prepared = until { frames.firstOrNull { it.text("type") == "shell.reply" && it.text("id") == "7" } }
                assertEquals("ready", prepared["result"]?.jsonObject?.text("status"))
            } finally {
                shell.stop()
                platform.close()
            }
        }
    }

    private fun JsonObject.text(key: String) = (get(key) as? JsonPrimitive)?.content

    /** Runs the main looper until [value] gives something, for up to 60 s. */
    private fun <T : Any> until(value: () -> T?): T {
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }
}
