package ai.tornenix.player

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tornenix.backend.Backend

/** The RPC methods beyond describe, called by the backend stand-in on a paired screen whose page this test plays. */
@RunWith(RobolectricTestRunner::class)
class ShellRpcTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun syncsIdentifiesAndAnswers(): Unit = PairedShell(tmp).use { it.run {
        // player.sync is a job: the page is asked to sync, and the job ends with what it applied.
        val hash = backend.publishState(id, emptyList()).manifest.hash
        frame("shell.state")
        // call blocks until the job ends, which needs the page's answer, so it runs off the test
        // thread while frame pumps the looper.
        val sync = async { backend.call(id, "player.sync") }
        val asked = frame("shell.sync")
        page("""{"type":"page.synced","id":${asked.text("id")},"report":{"status":"applied","manifestHash":"$hash"}}""")
        // getNow(null) stays null until the call completes.
        val job = until { sync.getNow(null) }
        assertEquals(listOf("running", "succeeded"), job.events.map { it.text("state") })
        assertEquals("true" to hash, job.events.last().obj("result").run { text("switched") to text("manifest") })
        // job.status looks the finished job up by the id from the first reply.
        val status = backend.call(id, "job.status", buildJsonObject { put("jobId", job.reply.text("jobId")) }).reply
        assertEquals("succeeded", status.obj("result").text("state"))
        // Once the page has applied it, a sync finds nothing new and does not ask the page.
        page("""{"type":"page.applied","report":{"status":"applied","manifestHash":"$hash"}}""")
        until { (backend.devices[id]?.heartbeat?.get("manifest") as? JsonObject)?.text("active")?.takeIf { it == hash } }
        assertEquals("false", backend.call(id, "player.sync").events.last().obj("result").text("switched"))
        // A new state the page refuses for a blob it could not fetch: the job fails as fetch_failed.
        backend.publishState(id, listOf(tmp.newFile("b.txt").apply { writeText("b") }))
        val refused = async { backend.call(id, "player.sync") }
        // frames still hold the first shell.sync, so the newest one that differs from it is taken.
        val again = until { frames.lastOrNull { f -> f.text("type") == "shell.sync" && f != asked } }
        page("""{"type":"page.synced","id":${again.text("id")},"report":{"status":"rejected","reason":"blob-fetch-failed: 404"}}""")
        assertEquals("fetch_failed", until { refused.getNow(null) }.events.last().obj("error").text("code"))

        // device.identify: the page shows the label; a repeated request id gets the same answer from the store.
        val request = """{"v":0,"id":"req_identify01","tenantId":"${Backend.TENANT}","method":"device.identify","params":{"label":"Lobby","durationS":5},"from":{"principal":"t"},"sentAt":"2026-01-01T00:00:00Z"}"""
        val identify = async { backend.request(id, "device.identify", request) }
        val shown = frame("shell.identify")
        assertEquals("Lobby", shown.text("label"))
        page("""{"type":"page.identified","id":${shown.text("id")}}""")
        val until = until { identify.getNow(null) }.reply
        assertNotNull(until.obj("result").text("until"))
        // The repeat is answered with the stored reply, without asking the page again.
        assertEquals(until, backend.request(id, "device.identify", request).reply)

        // device.reboot answers with an unsupported error instead of running.
        assertEquals("unsupported", backend.call(id, "device.reboot").reply.obj("error").text("code"))
    } }
}
