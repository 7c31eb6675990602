package ai.tornenix.shell

import java.io.File
import java.net.URISyntaxException
import tornenix.protocol.DeploymentFileNetworkProxy
import tornenix.protocol.DeploymentFileNetworkWifi
import tornenix.protocol.RpcDeviceDescribeResultHardware

/**
 * The seam between the portable shell and everything that differs per device. Optional capabilities
 * default to absent (null) or inert.
 */
interface Platform {
    val audio: Audio
    val ble: BleScanner? get() = null
    val blobs: BlobServer
    val canReboot: Boolean get() = false
    val channel: String? get() = null
    val clock: Clock
    val coreVersion: String
    val dataDir: File
    val display: Display
    val errors: ErrorOutbox? get() = null
    val facts: Facts
    val keys: DeviceKeys
    val management: String? get() = null
    val media: Media? get() = null
    val operations: Operations? get() = null
    val page: PageChannel
    val samplers: Samplers
    val screen: Screen? get() = null
    val sensors: Sensors? get() = null
    val serial: SerialPorts? get() = null
    val settings: SettingsView? get() = null
    val shellBuild: Long? get() = null
    val shellCommit: String? get() = null
    val shellVersion: String

    /** The volume under [dir], creating the directory if needed; null when it can't be made or reports no space. */
    fun contentVolume(dir: File): Volume? =
        dir.takeIf { it.exists() || it.mkdirs() }
            ?.let { Volume(it.totalSpace, it.usableSpace) }
            ?.takeIf { it.totalBytes > 0 }

    @Throws(URISyntaxException::class)
    fun applyGlobalProxy(proxy: DeploymentFileNetworkProxy): Boolean = false

    /**
     * A false return means the Wi-Fi settings were not applied, which is the default.
     */
    fun applyWifi(wifi: DeploymentFileNetworkWifi): Boolean = false

    fun clearGlobalProxy() {}

    /**
     * Defaults to a no-op, so platforms that don't track connectivity need not override it.
     */
    fun connectionChanged(online: Boolean) {}

    fun deploymentFile(): DeploymentText? = null

    fun hardware(): RpcDeviceDescribeResultHardware? = null

    /**
     * log has no default, so every platform must implement it.
     */
    fun log(message: String)

    fun manifestApplied(hash: String) {}

    fun reboot() {}

    /** Returns true when the platform took the error. */
    fun reportError(
        error: Throwable,
        where: String,
    ): Boolean = false

    fun reserveReboot(): Long? = null
}
