package ai.tornenix.player

import ai.tornenix.shell.ErrorEnvelopes
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tornenix.backend.Backend
import tornenix.protocol.EmergencyMessagePresentation

/** What the page tells the shell, and what the shell tells the page, on a paired screen against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ShellPageTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun pageMessagesReachTheBackendAndKeptContentOutlivesARestart(): Unit = PairedShell(tmp).use { it.run {
        page("""{"type":"page.config","id":1}""")
        val config = reply(1)!!
        assertEquals(id to Backend.KEY_ID, config.text("deviceId") to config["trustedKeys"]!!.jsonArray[0].jsonObject.text("keyId"))
        assertEquals("https://appassets.androidplatform.net/blobs/{hash}", config.obj("blobs").text("url"))

        // A state with one blob: the page prepares and keeps it, says it applied it, and the heartbeat names it.
        val blob = tmp.newFile("a.txt").apply { writeText("hello") }
        val hash = backend.publishState(id, listOf(blob)).manifest.hash
        // The page must see the state before it asks to prepare its blobs.
        frame("shell.state")
        val blobs = """["${Backend.sha256(blob.readBytes())}"]"""
        page("""{"type":"page.prepare","id":2,"blobs":$blobs}""")
        assertEquals("ready", reply(2)!!.text("status"))
        // Keeping the content is what lets page.saved name the hash again after the restart below.
        page("""{"type":"page.keep","content":{"manifestHash":"$hash","manifestText":"{}","blobs":$blobs}}""")
        page("""{"type":"page.applied","report":{"status":"applied","manifestHash":"$hash"}}""")
        // The heartbeat names the hash as its active manifest once the page reports it applied.
        until { (backend.devices[id]?.heartbeat?.get("manifest") as? JsonObject)?.text("active")?.takeIf { it == hash } }

        page("""{"type":"page.plays","batch":{"v":0,"batchId":"bat_1","records":[]}}""")
        heard("tel.play $id: ") { it.contains("bat_1") }
        val envelope = ErrorEnvelopes.of(IllegalStateException("the page failed"), "page", "web@1")
        page(buildJsonObject { put("type", "page.error"); put("envelope", envelope) }.toString())
        heard("tel.error $id: ") { it.contains("the page failed") }

        restart()
        page("""{"type":"page.saved","id":3}""")
        // After the restart the new shell still has the kept content and answers with its manifest
        // hash.
        assertEquals(hash, reply(3)!!.text("manifestHash"))
    } }

    @Test
    fun emergencyReachesThePageAndItsReportTheHeartbeat(): Unit = PairedShell(tmp).use { it.run {
        backend.emergency(id, EmergencyMessagePresentation.Takeover, "Leave the building")
        // Waits for a shell.emergency frame and takes its first message.
        val message = until { frames.firstNotNullOfOrNull { f -> f.takeIf { f.text("type") == "shell.emergency" }?.get("messages")?.jsonArray?.firstOrNull() } }
        assertEquals("Leave the building", message.jsonObject.text("headline"))
        val shown = message.jsonObject.text("id")
        page("""{"type":"page.emergency","held":[],"shown":["$shown"],"refused":[]}""")
        // The id the page reports as shown reaches the heartbeat's emergency section.
        assertEquals(shown, until { (backend.devices[id]?.heartbeat?.get("emergency") as? JsonObject)?.get("shown")?.jsonArray?.firstOrNull()?.jsonPrimitive?.content })
    } }
}
