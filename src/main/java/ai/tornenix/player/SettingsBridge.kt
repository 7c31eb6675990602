package ai.tornenix.player

import ai.tornenix.shell.SettingsView
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.WebStorage
import java.util.concurrent.CopyOnWriteArrayList
import tornenix.protocol.ProtocolJson
import tornenix.protocol.ShellSettings
import tornenix.protocol.ShellSettingsNetwork
import tornenix.protocol.ShellSettingsSecurity

/**
 * Connects the settings page to the native shell. The page speaks JSON messages;
 * the host gives it access to Settings panels, the deployment-file picker,
 * and device-owner mode. All of it goes through [SettingsView], which the player
 * implements here.
 */
class SettingsBridge(
    private val context: Context,
    private val vendor: () -> Vendor? = { null },
    private val log: (String) -> Unit
) : SettingsView {
    // Every host call and the device-owner and storage work are posted to the main looper, so the
    // bridge may be called from any thread.
    private val main = Handler(Looper.getMainLooper())

    /** Everything the bridge needs from the host: pushing in, pulling out. */
    interface Host {
        /** Push a message to the page. */
        fun postSettings(json: String)

        /** Open the settings page over the slideshow. */
        fun showSettings()

        /** Dismiss the settings page; the slideshow is shown again. */
        fun hideSettings()

        /** Open the system Wi-Fi panel. */
        fun openWifiPanel()

        /** Open a file picker for a deployment file. */
        fun pickDeployment()
    }

    @Volatile
    private var host: Host? = null

    /** Whether system settings were last allowed. */
    @Volatile
    var systemSettingsAllowed = false
        private set

    /** The host the bridge talks to; each call reads it again. */
    fun attach(host: Host?) {
        // The field is volatile so posted runnables see the latest host; a runnable that finds no
        // host at run time does nothing.
        this.host = host
    }

    override fun open() {
        main.post { host?.showSettings() }
    }

    override fun close() {
        main.post { host?.hideSettings() }
    }

    override fun post(message: ShellSettings) {
        val json = ProtocolJson.json.encodeToString(ShellSettings.serializer(), message)
        // The JSON is built on the calling thread; a message posted before attach is dropped when
        // it runs.
        main.post { host?.postSettings(json) }
    }

    // A copy-on-write list lets onMessage add listeners while receive iterates on another thread.
    private val listeners = CopyOnWriteArrayList<(ShellSettings) -> Unit>()

    override fun onMessage(listener: (ShellSettings) -> Unit) {
        listeners += listener
    }

    /** The page's message arrives as a JSON string from the bridge. */
    fun receive(json: String) {
        // A string that does not decode is logged and reported, and no listener sees it; listeners
        // run on the thread that called receive.
        runCatching { ProtocolJson.json.decodeFromString(ShellSettings.serializer(), json) }
            .onFailure {
                log("the settings page sent what is not a shell-settings message: ${it.message}")
                ErrorReports.decodeFailed(it, "settings-bridge")
            }
            .getOrNull()
            ?.let { message -> listeners.forEach { it(message) } }
    }

    /** Open the Wi-Fi panel; false when there is no host to ask. */
    override fun openWifi(): Boolean = host?.also { main.post { host?.openWifiPanel() } } != null

    /** Open the file picker. False when there is no host to open it. */
    override fun pickDeploymentFile(): Boolean = host?.also { main.post { host?.pickDeployment() } } != null

    /** The Settings page can always ask for a deployment file. */
    override val canDeploymentFile = true

    /** The player has a Wi-Fi panel to open. */
    override val canWifi = true

    override fun allowSystemSettings(allowed: Boolean) {
        // The flag changes at once, while DeviceOwner.apply runs later on the main thread, so a
        // reader can see the new value before it is applied.
        systemSettingsAllowed = allowed
        main.post { DeviceOwner.apply(context, allowed) }
    }

    override fun clearPageStorage() {
        main.post { WebStorage.getInstance().deleteAllData() }
    }

    // Any failure, or no active network, gives an empty list. The scope suffix is cut off, so
    // "fe80::1%wlan0" becomes "fe80::1".
    override fun addresses(): List<String> = runCatching {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        manager.getLinkProperties(manager.activeNetwork)
            ?.linkAddresses
            ?.mapNotNull { it.address.hostAddress?.substringBefore('%') }
            ?.filter { it.isNotEmpty() }
            ?: emptyList()
    }.getOrDefault(emptyList())

    override val osVersion: String
        get() = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

    override val webViewVersion: String?
        get() = WebViewVersion.installed(context)

    /** Whether the vendor can join networks; false when there is no vendor to ask. */
    override val canJoinWifi: Boolean
        get() = vendor()?.canJoinWifi == true

    // Null whenever there is no vendor.
    override fun wifiNetworks(): List<ShellSettingsNetwork>? = vendor()?.wifiNetworks()

    /** What the device is on right now, as the vendor reads it. */
    override fun wifiNow(): String? = vendor()?.wifiNow()

    /** Ask the vendor to join; without an answer from it, the page gets the plain sentence. */
    override fun joinWifi(
        ssid: String,
        security: ShellSettingsSecurity,
        password: String?,
        hidden: Boolean
    ): String = vendor()?.joinNetwork(ssid, security, password, hidden)
        ?: "This box does not join networks from here."
}
