/*
 * Drives the page and settings bridges of AndroidPlatform under Robolectric, with a real Shell on
 * the other end. The shell's servers and pairing URL point at a local port nothing listens on, so
 * no backend ever answers. Each test attaches callbacks that record into thread-safe lists and
 * feeds messages in through receive, receivePort or the platform's own calls. It then pumps the
 * main looper with mainUntil until the expected record appears. The shell and platform built for
 * each test instance are torn down in stop after every test.
 */
package ai.tornenix.player

import ai.tornenix.shell.Shell
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tornenix.protocol.ShellPagePort
import tornenix.protocol.ShellPageReply

/** The page and settings bridges as PlayerActivity wires them, with the shell on the other end and no backend. */
@RunWith(RobolectricTestRunner::class)
class BridgesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val platform = AndroidPlatform(app, app.filesDir)
    private val shell = run {
        // Binding port 0 picks a free port, and closing it at once leaves that port with no
        // listener, so both the TLS server and the pairing URL refuse connections.
        val closed = ServerSocket(0).use { it.localPort }
        // The cast assumes the bundled configuration resolves to Ready; a Missing result would
        // throw ClassCastException while the test instance is built.
        val bundled = (PlayerService.load(app) as DeviceConfig.Loaded.Ready).config
        Shell(bundled.copy(servers = listOf("tls://127.0.0.1:$closed"), pairing = bundled.pairing!!.copy(url = "http://127.0.0.1:$closed/pairing")), platform)
    }

    @After
    fun stop() {
        // The shell is stopped before the platform it was built on is closed.
        shell.stop()
        platform.close()
    }

    /** The page says hello on the channel, is handed a port, and talks over it from then on. */
    @Test
    fun pagePort() {
        // The lists are written from callbacks that may run off the test thread while the test
        // reads them, hence CopyOnWriteArrayList.
        val channel = CopyOnWriteArrayList<String>()
        val port = CopyOnWriteArrayList<String>()
        val handed = CopyOnWriteArrayList<String>()
        val unpaired = CopyOnWriteArrayList<Boolean>()
        platform.page.onUnpaired = { unpaired += it }
        // The third argument is called with the frame that hands a port over, and returns the Sink
        // that later port frames from the shell are written to.
        platform.page.attach({ channel += it }, {}, { handed += it; PageBridge.Sink { port += it } })
        shell.start()
        platform.page.receive("""{"type":"page.hello"}""")
        // singleOrNull only yields once exactly one port has been handed, and that frame must be a
        // shell.port.
        assertTrue(mainUntil { handed.singleOrNull() }.contains(""""type":"shell.port""""))
        // Over the port the page is answered there; its hello there, and any message but a hello on the channel, are dropped.
        platform.page.receivePort("""{"type":"page.pairing","id":3}""")
        platform.page.receive("""{"type":"page.pairing","id":4}""")
        platform.page.receive("""{"type":"page.hello"}""")
        platform.page.receivePort("""{"type":"page.hello"}""")
        // Waiting for the reply with id 3 proves the request sent over the port was served there.
        mainUntil { port.firstOrNull { it.contains(""""type":"shell.reply","id":3""") } }
        // The hellos sent after the port was handed did not produce a second port.
        assertEquals(1, handed.size)
        // The pairing request with id 4 came over the channel, so no reply to it appears on the
        // port.
        assertTrue(port.none { it.contains(""""id":4""") })
        // Nothing at all went out on the channel, because the port was handed through its own
        // callback.
        assertEquals(emptyList<String>(), channel)
        // The shell shows pairing, which the player hears as unpaired (the installer's hint and long press).
        assertEquals(true, mainUntil { unpaired.firstOrNull() })
    }

    /** A load the shell did not ask for, a kill and a crash reach the activity's handlers and the shell's callbacks. */
    @Test
    fun pageLifecycle() {
        val said = CopyOnWriteArrayList<String>()
        platform.page.onUnasked = { said += "unasked" }
        platform.page.onPageGone = { said += "gone $it" }
        // The fourth callback is the kill hook; the order in which entries land in said is what
        // the final assertion checks.
        platform.page.attach({ said += "channel" }, { said += "reload" }, { PageBridge.Sink { said += "port" } }, { said += "kill" })
        // mainUntil { true } below does a single idle pass of the main looper, so work posted to
        // it runs before the next step.
        platform.page.post(ShellPagePort("k"))
        mainUntil { true }
        // asked = false marks a load the shell did not request, which reaches onUnasked.
        platform.page.loading(asked = false)
        // The new document has no port yet: what is posted now goes nowhere.
        platform.page.post(ShellPageReply(1, null))
        platform.page.kill()
        platform.page.reload()
        mainUntil { true }
        platform.page.detach(crashed = true)
        // The repeated crashed detach, and the kill after it, add nothing to said: only one "gone
        // true" and one "kill" are expected.
        platform.page.detach(crashed = true)
        platform.page.kill()
        mainUntil { true }
        assertEquals(listOf("unasked", "kill", "reload", "gone true"), said)
    }

    /** What does not decode reaches no listener and is reported. */
    @Test
    fun pageUndecodable() {
        val heard = CopyOnWriteArrayList<Any>()
        platform.page.onMessage { heard += it }
        platform.page.receive("{not json")
        // ErrorReports.outbox is shared state; single() also requires that exactly one report is
        // pending.
        val kept = ErrorReports.outbox!!.pending.single()
        assertTrue(kept, kept.contains("page-bridge"))
        assertEquals(emptyList<Any>(), heard)
    }

    /** The installer's trigger opens the menu, the menu's ready is answered with its view, and the trigger closes it. */
    @Test
    fun settingsMenu() {
        val host = object : SettingsBridge.Host {
            val said = CopyOnWriteArrayList<String>()
            override fun postSettings(json: String) { said += "post $json" }
            override fun showSettings() { said += "show" }
            override fun hideSettings() { said += "hide" }
            override fun openWifiPanel() { said += "wifi" }
            override fun pickDeployment() { said += "pick" }
        }
        platform.settings.attach(host)
        shell.start()
        // The same trigger toggles the menu: this first call shows it, the call further down hides
        // it.
        shell.settingsTrigger()
        mainUntil { host.said.firstOrNull { it == "show" } }
        platform.settings.receive("""{"type":"settings.ready"}""")
        val shown = mainUntil { host.said.firstOrNull { it.startsWith("post ") } }
        assertTrue(shown, shown.startsWith("""post {"type":"settings.view""""))
        // The view the menu receives reports open access, and at that point the bridge also allows
        // system settings.
        assertTrue(shown, shown.contains(""""access":"open""""))
        assertTrue(platform.settings.systemSettingsAllowed)
        shell.settingsTrigger()
        mainUntil { host.said.firstOrNull { it == "hide" } }
        // pickDeploymentFile answers true at once, and the request reaches the host's
        // pickDeployment only after the main looper runs.
        assertTrue(platform.settings.pickDeploymentFile())
        mainUntil { host.said.firstOrNull { it == "pick" } }
    }
}
