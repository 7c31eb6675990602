package ai.tornenix.player

import ai.tornenix.shell.PageChannel

import android.os.Handler
import android.os.Looper

import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.serialization.json.JsonObject

import tornenix.protocol.DeviceState
import tornenix.protocol.ProtocolJson
import tornenix.protocol.ShellPage
import tornenix.protocol.ShellPageHello
import tornenix.protocol.ShellPagePairing
import tornenix.protocol.ShellPagePairingViewJoined
import tornenix.protocol.ShellPagePort
import tornenix.protocol.ShellPageState
import tornenix.protocol.ShellPageSync

/** The device end of the [ai.tornenix.shell.PageChannel]: messages for the page are posted on the main thread to the
 * attached [Sink], messages from the page are decoded and passed to the listeners.
 */
class PageBridge(
    private val log: (String) -> Unit,
    private val manifests: ManifestProxy,
) : PageChannel {

    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<(ShellPage) -> Unit>()

    /** Whether the hello of the current load was passed on; with a port, only the first one is. */
    @Volatile
    private var helloed = false

    @Volatile
    private var sink: Sink? = null
    @Volatile
    private var reloader: (() -> Unit)? = null
    @Volatile
    private var porter: Porter? = null

    /** Stops the page outright; [kill] falls back to the reloader when none is set. */
    @Volatile
    private var killer: (() -> Unit)? = null

    // ─── the device end of the port protocol ─────────────────────────────────────────────────────

    /** Attaches a page. With a [porter] the sink comes from the page's port hand-over, so there is none until then. */
    fun attach(
        sink: Sink,
        reloader: () -> Unit,
        porter: Porter? = null,
        killer: (() -> Unit)? = null,
    ) {
        // With a porter, frames posted before the port hand-over find no sink and are dropped.
        this.sink = if (porter != null) null else sink
        this.reloader = reloader
        this.porter = porter
        this.killer = killer
        helloed = false
    }

    /** A new page is loading: its hello is awaited again, a port page's sink is dropped until its new port arrives,
     * and a load that was not asked for is reported through [onUnasked].
     */
    fun loading(asked: Boolean) {
        helloed = false
        // Until the new page hands over its port, frames go nowhere rather than to the old page's
        // port.
        if (porter != null) sink = null
        if (!asked) onUnasked()
    }

    /** The page is gone: nothing is left to post to or reload. [onPageGone] is told only when a page was attached. */
    fun detach(crashed: Boolean) {
        // This is read before clearing, so a second detach without a new attach does not report
        // again.
        val alive = reloader != null
        sink = null
        reloader = null
        porter = null
        killer = null
        if (alive) onPageGone(crashed)
    }

    /** Told when an attached page goes; the argument is whether it crashed. */
    var onPageGone: (Boolean) -> Unit = {}

    /** Told when a page loads that was not asked for. */
    var onUnasked: () -> Unit = {}

    /** Told on the main thread when [unpaired] changes, with its new value. */
    var onUnpaired: (Boolean) -> Unit = {}

    @Volatile
    var unpaired = false
        private set

    // ─── device → page ───────────────────────────────────────────────────────────────────────────

    override fun post(message: ShellPage) {
        if (message is ShellPagePairing) {
            // A pairing screen that has not joined means unpaired; only changes are passed on.
            val nowUnpaired = message.pairing?.let { it.view !is ShellPagePairingViewJoined } ?: false
            // A null pairing counts as paired. The field is set on the posting thread, but the
            // listener is called on the main thread.
            if (nowUnpaired != unpaired) {
                unpaired = nowUnpaired
                main.post { onUnpaired(nowUnpaired) }
            }
        }
        // A port message goes to the porter, and the sink it returns becomes the page's sink.
        if (message is ShellPagePort) {
            val port = ProtocolJson.json.encodeToString(ShellPage.serializer(), message)
            // The porter is read when the runnable runs, so a detach in between makes the
            // hand-over a no-op.
            main.post { porter?.handOver(port)?.let { s -> sink = s } }
            return
        }
        // The page gets the proxy's manifest link instead of the device's original one.
        val relayed = when (message) {
            is ShellPageState -> message.copy(state = local(message.state))
            is ShellPageSync -> message.copy(state = local(message.state))
            else -> message
        }
        val frame = ProtocolJson.json.encodeToString(ShellPage.serializer(), relayed)
        // All frames go through the one main-thread queue, so they keep their posting order. A
        // frame whose runnable finds no sink is dropped.
        main.post { sink?.post(frame) }
    }

    /** Posts a raw JSON message to the page as it is. */
    override fun post(message: JsonObject) {
        val frame = message.toString()
        main.post { sink?.post(frame) }
    }

    private fun local(state: DeviceState): DeviceState = state.copy(
        manifest = state.manifest.copy(url = manifests.local(state.manifest)),
    )

    override fun onMessage(listener: (ShellPage) -> Unit) {
        listeners += listener
    }

    override fun reload() {
        main.post { reloader?.invoke() }
    }

    override fun kill() {
        // With no killer set, a kill is a reload. After detach both are null and nothing runs.
        main.post { (killer ?: reloader)?.invoke() }
    }

    // ─── page → device ───────────────────────────────────────────────────────────────────────────

    /**
     * A message from the page. With a port attached, only the first hello of a load is passed on here; everything
     * else comes through [receivePort].
     */
    fun receive(json: String) {
        val message = decode(json) ?: return
        // With a port, the page's later messages here are ignored, so each message reaches the
        // listeners once.
        if (porter != null) {
            if (message !is ShellPageHello) return
            if (helloed) return
            helloed = true
        }
        listeners.forEach { it(message) }
    }

    /**
     * A message from the page's port; a hello there is dropped.
     */
    fun receivePort(json: String) {
        val message = decode(json) ?: return
        // The first hello of the load already came through receive.
        if (message is ShellPageHello) return
        listeners.forEach { it(message) }
    }

    /**
     * A message that does not decode is logged, reported and dropped; it never reaches the
     * listeners.
     */
    private fun decode(json: String): ShellPage? = runCatching {
        ProtocolJson.json.decodeFromString(ShellPage.serializer(), json)
    }.onFailure {
        log("the page sent what is not a shell-page message: ${it.message}")
        ErrorReports.decodeFailed(it, "page-bridge")
    }.getOrNull()

    /** Where messages for the page go. */
    fun interface Sink {
        fun post(json: String)
    }

    /** Takes the page's port message and returns the sink of the new port, if there is one. */
    fun interface Porter {
        fun handOver(portJson: String): Sink?
    }
}
