/*
 * Runs a paired screen's settings menu through one long scenario. The test plays the page (page),
 * the menu (menu) and the player (player) against a PairedShell, and waits for what the shell
 * sends back (frame, heard, code). Each step relies on state the earlier ones left: the published
 * PIN, the unlocked menu, the paused player. The menu and frames lists are cleared between steps
 * so that a wait cannot match a frame left from an earlier step.
 */
package ai.tornenix.player

import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tornenix.protocol.DeviceStateScreenPin

/** The settings menu of a paired screen, driven the way PlayerActivity hosts it, with its events on the backend. */
@RunWith(RobolectricTestRunner::class)
class ShellSettingsTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun opensUnlocksSetsActsAndCloses(): Unit = PairedShell(tmp).use { it.run {
        // No screen PIN: the menu opens locked and shows only a notice.
        shell.settingsTrigger()
        // The trigger toggles the menu: this call opens it, and the one after the notice closes
        // it.
        awaitMenu(true)
        menu("""{"type":"settings.ready"}""")
        assertEquals("locked", frame("settings.notice", list = menu).text("notice"))
        shell.settingsTrigger()
        awaitMenu(false)

        // A state with a PIN (checked here with the JDK's own PBKDF2): the menu asks for it, and pauses the player.
        backend.publishState(id, emptyList(), pin("123456"))
        frame("shell.state")
        page("""{"type":"host","message":{"type":"core.ready","apiVersion":1}}""")
        shell.settingsTrigger()
        // Answers come in the order the shell asks for them: first the status, and because that
        // says playing, then a pause.
        player("player.status", """{"state":"playing"}""")
        player("player.pause", "{}")
        menu("""{"type":"settings.ready"}""")
        assertEquals("pin", frame("settings.view", list = menu).obj("view").text("access"))
        menu("""{"type":"settings.unlock","digits":"654321"}""")
        assertEquals("4", frame("settings.refused", list = menu).text("attemptsLeft"))
        menu("""{"type":"settings.unlock","digits":"123456"}""")
        assertEquals("unlocked", frame("settings.unlocked", list = menu).obj("view").text("access"))

        // A proxy is remembered and shown, then cleared.
        menu.clear()
        menu("""{"type":"settings.set","setting":"proxy","proxy":{"host":"127.0.0.1","port":3128}}""")
        assertEquals("true", frame("settings.result", list = menu).text("ok"))
        assertEquals("3128", frame("settings.view", list = menu).obj("view").obj("network").obj("proxy").text("port"))
        menu.clear()
        menu("""{"type":"settings.set","setting":"proxy"}""")
        assertNull(frame("settings.view", list = menu).obj("view").obj("network")["proxy"])

        // Sync now: the page is asked, and the menu told.
        menu.clear()
        menu("""{"type":"settings.action","action":"sync"}""")
        val sync = frame("shell.sync")
        // The page's report echoes the sync request's id and the manifest hash from the state sent
        // with it; only then does the menu get its result.
        page("""{"type":"page.synced","id":${sync.text("id")},"report":{"status":"applied","manifestHash":"${sync.obj("state").obj("manifest").text("hash")}"}}""")
        val result = frame("settings.result", list = menu)
        assertEquals("sync" to "true", result.text("action") to result.text("ok"))

        // Closing gives the player back.
        menu("""{"type":"settings.close"}""")
        awaitMenu(false)
        // The player reports itself held by this device, and the shell answers that with a play
        // call.
        player("player.status", """{"state":"paused","held":{"by":{"principal":"device:$id"}}}""")
        player("player.play", "{}")
        // Each menu event reaches the backend as a log line starting "settings <id>: " with its
        // kind in JSON.
        for (kind in listOf("opened", "refused", "unlocked", "changed", "action", "closed")) {
            heard("settings $id: ") { it.contains(""""kind":"$kind"""") }
        }

        // Pairing again: the device is left, and the page shows a new code that a claim turns into a new device.
        menu.clear()
        shell.settingsTrigger()
        menu("""{"type":"settings.ready"}""")
        menu("""{"type":"settings.unlock","digits":"123456"}""")
        frame("settings.unlocked", list = menu)
        // Cleared so that code() reads the code shown after pairAgain rather than an older one.
        frames.clear()
        menu("""{"type":"settings.action","action":"pairAgain"}""")
        val code = code()
        // Unpaired, a held select opens the menu freely, and joining closes it.
        menu.clear()
        shell.settingsHeld()
        menu("""{"type":"settings.ready"}""")
        assertEquals("open", frame("settings.view", list = menu).obj("view").text("access"))
        // The claim yields a device id unlike the old one, and joining closes the menu.
        assertNotEquals(id, claim(code))
        awaitMenu(false)
    } }

    /** The page's player answers the shell's MCP call of [tool] with [content]. */
    private fun PairedShell.player(tool: String, content: String) {
        // The safe casts give null for any frame not shaped as a call, so only a call whose params
        // name this tool is taken.
        val call = until { frames.firstOrNull { f -> (((f["message"] as? JsonObject)?.get("message") as? JsonObject)?.get("params") as? JsonObject)?.text("name") == tool } }
        frames.remove(call)
        val id = call.obj("message").text("id")
        // The same id is used for core.mcpReply and for the JSON-RPC reply inside it.
        page("""{"type":"host","message":{"type":"core.mcpReply","id":"$id","message":{"jsonrpc":"2.0","id":"$id","result":{"structuredContent":$content}}}}""")
    }

    /**
     * Builds the PIN record: PBKDF2-HMAC-SHA256 over the digits, with a fixed 16-byte salt of 0 to
     * 15, 100 000 iterations and a 256-bit result, encoded as unpadded URL-safe Base64. The fixed
     * salt gives the same record on every run.
     */
    private fun pin(digits: String): DeviceStateScreenPin {
        val salt = ByteArray(16) { it.toByte() }
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(digits.toCharArray(), salt, 100_000, 256)).encoded
        val b64 = Base64.getUrlEncoder().withoutPadding()
        return DeviceStateScreenPin("pbkdf2-sha256", b64.encodeToString(salt), 100_000, b64.encodeToString(hash))
    }
}
