package ai.tornenix.player

import ai.tornenix.shell.AudioState
import ai.tornenix.shell.Captured
import ai.tornenix.shell.Operations
import tornenix.protocol.DeploymentFileNetworkWifi
import tornenix.protocol.RpcDeviceDescribeResultHardware
import tornenix.protocol.ShellSettingsNetwork
import tornenix.protocol.ShellSettingsSecurity

/**
 * The board-specific side of the player: display power, sound, rotation,
 * Wi-Fi and reboot, where a vendor offers them.
 */
interface Vendor {
    /** True when this vendor can serve the board it runs on. */
    val available: Boolean

    /** The permission the vendor needs granted. */
    val permissionNeeded: String

    fun onChange(listener: () -> Unit)

    /** Called once the permission question was answered. */
    fun permissionAnswered()

    /** Start the vendor. */
    fun start()

    fun reserveReboot(): Long?

    /** The board's hardware, in the protocol's own shape. Null when the vendor
     * sees nothing. */
    fun hardware(): RpcDeviceDescribeResultHardware? = null

    /** One sample of what the vendor sees of the display. */
    fun sample(): VendorSample

    /** The display's power state. Null when this vendor has no handle on that. */
    fun power(): String? = null

    /**
     * False by default, matching the throwing setPower; a vendor that overrides setPower must
     * override this too.
     */
    val canSetPower: Boolean
        get() = false

    /** Turn the display on or off. The default throws; check [canSetPower] first. */
    fun setPower(on: Boolean): Unit = throw UnsupportedOperationException("the box cannot set the display's power")

    /** The vendor's operations, or null. */
    val operations: Operations?
        get() = null

    /** Set the television's volume, the mute, or both. */
    fun setAudio(
        volume: Int?,
        muted: Boolean?
    ): Unit = throw UnsupportedOperationException("the box cannot set the TV's sound")

    /** The audio state. Null when the vendor cannot say anything about audio. */
    fun audio(): AudioState? = null

    /**
     * False by default, matching the throwing setAudio; canSetVolume follows it unless overridden.
     */
    val canSetAudio: Boolean
        get() = false

    /** Same as [canSetAudio] unless the vendor says otherwise. */
    val canSetVolume: Boolean
        get() = canSetAudio

    /**
     * There is no default, so each vendor must state whether reboot works.
     */
    val canReboot: Boolean

    /** Rotate the display by [degrees]. True when it happened. */
    fun rotate(degrees: Int): Boolean = false

    /** True when the vendor can rotate the display. */
    val canRotate: Boolean
        get() = false

    /**
     * There is no default, so every vendor must implement it, even when canReboot is false.
     */
    fun reboot()

    /** Follow the given time zone. No-op by default. */
    fun followTimeZone(zone: String) {}

    /** Listen for display changes. The default never calls back. */
    fun onDisplayChange(listener: () -> Unit) {}

    /** A screenshot from the vendor, or null. */
    fun capture(
        maxWidth: Int,
        format: String
    ): Captured? = null

    /** True when the vendor can join Wi-Fi networks. */
    val canJoinWifi: Boolean
        get() = false

    /** The networks in range, or null. */
    fun wifiNetworks(): List<ShellSettingsNetwork>? = null

    /** The network the device is on right now, or null. */
    fun wifiNow(): String? = null

    /** Join the network from a deployment file. True when it worked. */
    fun joinWifi(wifi: DeploymentFileNetworkWifi): Boolean = false

    /** Join one network; the answer is a message the page shows. */
    fun joinNetwork(
        ssid: String,
        security: ShellSettingsSecurity,
        password: String?,
        hidden: Boolean
    ): String? = "This box does not join networks from here."

    /** Release what the vendor holds. */
    fun close()
}
