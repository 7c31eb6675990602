package ai.tornenix.shell

import tornenix.protocol.ShellSettings
import tornenix.protocol.ShellSettingsNetwork
import tornenix.protocol.ShellSettingsSecurity

/**
 * The platform side of the settings UI: showing the page, talking to it,
 * and what the device can do for it.
 */
interface SettingsView {

    /** Register a listener for messages from the page. */
    fun onMessage(listener: (ShellSettings) -> Unit)

    /** Send a message to the page. */
    fun post(message: ShellSettings)

    /** Reveal the UI. */
    fun open()

    /** Tear down the UI. */
    fun close()

    /** Open the system Wi-Fi panel. False where there isn't one. */
    fun openWifi(): Boolean = false

    /** Open a file picker for a deployment file.
        False where there isn't one. */
    fun pickDeploymentFile(): Boolean = false

    /** Throw away what the page has cached of itself. */
    fun clearPageStorage() = Unit

    /** The device's network addresses; empty when unknown. */
    fun addresses(): List<String> = emptyList()

    /**
     * Null by default, for surfaces that cannot read the current Wi-Fi state.
     */
    fun wifiNow(): String? = null

    /**
     * Null by default. This is distinct from an empty list, which means a list of networks that
     * has nothing in it.
     */
    fun wifiNetworks(): List<ShellSettingsNetwork>? = null

    /** How long to wait for a Wi-Fi join, in milliseconds. */
    val wifiJoinWaitMs: Long
        get() = 30_000

    /**
     * Ask the OS to join a network, possibly a hidden one. Returns a message
     * to show a person.
     */
    fun joinWifi(
        ssid: String,
        security: ShellSettingsSecurity,
        password: String?,
        hidden: Boolean,
    ): String? = "This box does not join networks from here."

    /** Turn access to system settings on or off. */
    fun allowSystemSettings(allowed: Boolean) = Unit

    /**
     * Both versions default to null where the platform does not report them.
     */
    val osVersion: String? get() = null
    val webViewVersion: String? get() = null

    /** Whether [joinWifi] is supported here. */
    val canJoinWifi: Boolean get() = false

    /** Whether this surface can read Wi-Fi state at all. */
    val canWifi: Boolean get() = false

    /** Whether the page may offer a deployment file upload. */
    val canDeploymentFile: Boolean get() = false
}
