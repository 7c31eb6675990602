package ai.tornenix.player

import ai.tornenix.shell.Shell
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.rules.TemporaryFolder
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs
import tornenix.backend.Backend

/**
 * The shell as the app joins it (the bundled configuration, AndroidPlatform, [PlayerService]'s order) against the
 * backend stand-in, paired to a claimed device. The test plays the page and the settings menu (as PlayerActivity
 * hosts it). Shared by the shell job tests.
 */
class PairedShell(tmp: TemporaryFolder) : AutoCloseable {
    /**
     * Three free ports, closed at once so the backend can bind them.
     */
    private val ports = List(3) { ServerSocket(0).use { it.localPort } }
    /** What the stand-in printed: one line for each message a device sent it. */
    val heard = CopyOnWriteArrayList<String>()
    val backend = Backend(ports[0], ports[1], ports[2]) { heard += it }.start(tmp.newFolder("backend"))
    private val app = RuntimeEnvironment.getApplication()
    private val bundled = (PlayerService.load(app) as DeviceConfig.Loaded.Ready).config
    /**
     * The bundled configuration with its servers aimed at the backend's first port and pairing at
     * the backend's URL.
     */
    private val config = bundled.copy(servers = listOf("tls://127.0.0.1:${ports[0]}"), pairing = bundled.pairing!!.copy(url = backend.pairingUrl))
    /** Frames posted to the page, and to the settings menu. */
    val frames = CopyOnWriteArrayList<JsonObject>()
    val menu = CopyOnWriteArrayList<JsonObject>()
    /**
     * Volatile because the host callbacks set it while until reads it.
     */
    @Volatile var menuShown = false
    lateinit var platform: AndroidPlatform
    lateinit var shell: Shell
    /**
     * Assigned in init only after claim succeeds.
     */
    val id: String

    init {
        // Room for content: StatFs reports none under Robolectric unless told.
        ShadowStatFs.registerStats(app.filesDir.apply { mkdirs() }, 1 shl 20, 1 shl 19, 1 shl 19)
        // If starting or claiming fails, close runs here, because a constructor that throws leaves
        // no object for use or close to reach and the backend is already running.
        try {
            start()
            id = claim()
        } catch (e: Throwable) {
            close()
            throw e
        }
    }

    /** The pairing code the page shows, waiting for it. */
    fun code() = until { frames.firstNotNullOfOrNull { (it["pairing"] as? JsonObject)?.get("view")?.jsonObject?.text("code") } }

    /** Claims [code]; the device id, once the device sends its heartbeat. */
    fun claim(code: String = code()): String {
        val id = backend.claim(code).deviceId
        // A claim alone is not enough: the device id is returned only after the device has sent a
        // heartbeat.
        until { backend.devices[id]?.heartbeat }
        return id
    }

    /** A new process on the same files: a new platform and shell, and a page that says hello and ready. */
    fun start() {
        // A new platform on the same files directory, so what the previous shell stored is still
        // there.
        platform = AndroidPlatform(app, app.filesDir)
        // A reloaded page says hello and ready again.
        platform.page.attach({ frames += Json.parseToJsonElement(it).jsonObject }, { page(HELLO); page(READY) })
        platform.settings.attach(object : SettingsBridge.Host {
            override fun postSettings(json: String) { menu += Json.parseToJsonElement(json).jsonObject }
            override fun showSettings() { menuShown = true }
            override fun hideSettings() { menuShown = false }
            override fun openWifiPanel() {}
            override fun pickDeployment() {}
        })
        shell = Shell(config, platform)
        shell.start()
        // Hello then ready, in the order the page sends them.
        page(HELLO)
        page(READY)
    }

    fun restart() {
        shell.stop()
        platform.close()
        // Clearing frames makes later waits see only the new shell's frames; menu and heard are
        // kept.
        frames.clear()
        start()
    }

    /** The page, or the settings menu, says [json]. */
    fun page(json: String) = platform.page.receive(json)
    fun menu(json: String) = platform.settings.receive(json)

    /** The first frame of [type] (and [id]) in [list], waiting for it. */
    fun frame(type: String, id: String? = null, list: List<JsonObject> = frames) =
        until { list.firstOrNull { it.text("type") == type && (id == null || it.text("id") == id) } }

    /** Waits until the settings menu is [shown], or hidden. */
    fun awaitMenu(shown: Boolean) { until { (menuShown == shown).takeIf { it } } }

    /** The result of the shell's reply to the page's request [id]. */
    fun reply(id: Int) = frame("shell.reply", "$id")["result"]?.jsonObject

    /** The first line the stand-in printed that starts with [prefix] (and passes [test]), waiting for it. */
    fun heard(prefix: String, test: (String) -> Boolean = { true }) = until { heard.firstOrNull { it.startsWith(prefix) && test(it) } }

    /** Runs [block] off the test thread, so that [until] can idle the main looper meanwhile. */
    fun <T> async(block: () -> T): CompletableFuture<T> = CompletableFuture.supplyAsync(block)

    /** Runs the main looper until [value] gives something, for up to 60 s. */
    fun <T : Any> until(value: () -> T?): T = mainUntil(60_000, value)

    override fun close() {
        // isInitialized guards close when init failed before these were set.
        if (::shell.isInitialized) shell.stop()
        if (::platform.isInitialized) platform.close()
        backend.close()
    }

    private companion object {
        const val HELLO = """{"type":"page.hello"}"""
        const val READY = """{"type":"page.ready"}"""
    }

    /**
     * text answers null for a missing or non-primitive key; obj throws if the key is missing or
     * not an object.
     */
    fun JsonObject.text(key: String) = (get(key) as? JsonPrimitive)?.content
    fun JsonObject.obj(key: String) = get(key) as JsonObject
}
