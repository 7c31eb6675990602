package ai.tornenix.shell

import io.nats.client.Connection

import java.io.File
import java.time.Instant

import tornenix.protocol.DeviceStateImpressionsMode
import tornenix.protocol.PlayerApiHostSensingSourceState
import tornenix.protocol.ShellSettingsProxy
import tornenix.protocol.ShellSettingsSensingSource
import tornenix.protocol.ShellSettingsSensingSourceState
import tornenix.protocol.ShellSettingsView
import tornenix.protocol.ShellSettingsViewAccess
import tornenix.protocol.ShellSettingsViewCan
import tornenix.protocol.ShellSettingsViewConnection
import tornenix.protocol.ShellSettingsViewConnectionKeyStore
import tornenix.protocol.ShellSettingsViewContent
import tornenix.protocol.ShellSettingsViewDisplay
import tornenix.protocol.ShellSettingsViewNetwork
import tornenix.protocol.ShellSettingsViewNetworkType
import tornenix.protocol.ShellSettingsViewScreen
import tornenix.protocol.ShellSettingsViewScreenManagement
import tornenix.protocol.ShellSettingsViewSensing
import tornenix.protocol.ShellSettingsViewSensingMode
import tornenix.protocol.ShellSettingsViewVersions

class Shell(
    private val config: ShellConfig,
    internal val platform: Platform,
    private val dataDir: File,
    clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * With no secure directory there is no store, so the claim and its fields read as null.
     */
    private val store = platform.secureDir?.let { IdentityStore(it) }
    private var identity: Identity? = null
    private var device: DeviceInfo? = null

    private var active: String? = null
    private var verifyFailures: Long = 0
    private var connectedSince: Long? = null
    private var nc: Connection? = null
    private var lastSyncAt: String? = null
    /**
     * The pressure threshold is 9_000 when storage config or its threshold is absent.
     */
    internal val content = ContentStore(
        dataDir,
        config.storage,
        ContentEnv(clock, sampler = { platform.samplers.sample(it) }, pressureThresholdBps = config.storage?.pressureThresholdBps ?: 9_000))
    private var settingsAccess: ShellSettingsViewAccess? = null

    private var sensingMode: DeviceStateImpressionsMode? = null

    internal fun now(): Long = System.currentTimeMillis()

    private fun unpaired(): Boolean = identity?.let { isUsableIdentity(it) } != true

    /**
     * Builds this device's current settings view from the live stores (identity, claim, content, connection, platform).
     * A `null` field means "no live reading", not a failure.
     */
    private fun settingsViewNow(): ShellSettingsView {
        val claim = store?.loadClaim()
        val p = platform
        val facts = p.settings
        // A failing sampler leaves sample null, which blanks free storage, network type and signal
        // strength rather than failing the view.
        val sample = runCatching { p.samplers.sample(content.directory) }.getOrNull()
        val (width, height) = p.facts.resolution()
        val display = runCatching { p.display.get() }.getOrNull()
        // Audio is read only when the platform reports it supported. Otherwise, or on error,
        // volume is null.
        val audio = runCatching { p.audio.takeIf { it.supported }?.get() }.getOrNull()
        val nc = this.nc
        // connectedSince is shown only while the status is CONNECTED, so a stale timestamp from an
        // earlier session never appears.
        val connected = nc != null && nc.status == Connection.Status.CONNECTED

        val remembered = Deployments.rememberedProxy(dataDir)
        val proxy: ShellSettingsProxy? = remembered?.let { r ->
            runCatching { java.net.URI(r.url) }.getOrNull()?.let { uri ->
                ShellSettingsProxy(
                    host = uri.host.trim('[', ']'),
                    port = if (uri.port > 0) uri.port.toLong() else 80L,
                    bypass = r.bypass?.ifEmpty { null },
                )
            }
        }
        // Only an unlocked session reports Unlocked; anything else shows as Open.
        val access = if (settingsAccess == ShellSettingsViewAccess.Unlocked)
            ShellSettingsViewAccess.Unlocked
        else ShellSettingsViewAccess.Open

        // Audience keeps at most the first 20 characters of the node path. deviceType defaults to
        // "android-player".
        val screen = ShellSettingsViewScreen(
            claimedBy = claim?.deviceName,
            organization = claim?.organization,
            audience = claim?.node?.path?.take(20),
            deviceType = config.deviceType ?: "android-player",
            deviceId = device?.deviceId,
            device_management = platform.management?.let {
                // An unrecognised management string maps to null, not to None. None is reported
                // only for the literal "none".
                when (it) {
                    "device-owner" -> ShellSettingsViewScreenManagement.DeviceOwner
                    "managed" -> ShellSettingsViewScreenManagement.Managed
                    "vendor" -> ShellSettingsViewScreenManagement.Vendor
                    "none" -> ShellSettingsViewScreenManagement.None
                    else -> null
                }
            },
            pairedAt = claim?.claimedAt,
        )

        val conn = ShellSettingsViewConnection(
            connected = connected,
            connectedSince = if (connected) connectedSince?.let { Instant.ofEpochMilli(it).toString() } else null,
            serverUrl = config.servers.firstOrNull(),
            certExpiry = identity?.let { Instant.ofEpochMilli(it.notAfter).toString() },
            certRenewAfter = identity?.let { Instant.ofEpochMilli(it.renewAfter).toString() },
            key_store = identity?.key?.storage?.let { storage ->
                if (storage == "software") ShellSettingsViewConnectionKeyStore.Software else ShellSettingsViewConnectionKeyStore.Hardware
            } ?: ShellSettingsViewConnectionKeyStore.None,
        )

        // lastSyncAt stands in for visibleAt as well, and any recorded sync is reported as
        // "applied". The active impression is cut to its first 8 characters.
        val content = ShellSettingsViewContent(
            activeImpression = active?.take(8),
            visibleAt = lastSyncAt,
            lastSyncAt = lastSyncAt,
            lastSyncResult = if (lastSyncAt != null) "applied" else null,
            verifyFailures = verifyFailures,
            storageUsedBytes = this.content.contentBytes(),
            storageFreeBytes = sample?.storageFreeBytes,
            storageQuotaBytes = config.storage?.maxBytes,
        )

        val network = ShellSettingsViewNetwork(
            type = sample?.networkType?.let {
                // A network type that is present but unknown becomes Other. A missing sample or
                // type leaves the field null.
                when (it) {
                    "wifi" -> ShellSettingsViewNetworkType.Wifi
                    "ethernet" -> ShellSettingsViewNetworkType.Ethernet
                    "cellular" -> ShellSettingsViewNetworkType.Cellular
                    else -> ShellSettingsViewNetworkType.Other
                }
            },
            addresses = facts?.addresses()?.take(20),
            wifi_signal_dbm = sample?.rssiDbm?.takeIf { sample?.networkType == "wifi" }?.toLong(),
            proxy = proxy,
        )

        // The sensing block: the mode and up to 8 sources with their state; null when the platform has no sensors.
        // If the sources cannot be listed, the list is empty.
        val sensing = p.sensors?.let { sensors ->
            val mode = when (sensingMode) {
                DeviceStateImpressionsMode.Presence -> ShellSettingsViewSensingMode.Presence
                DeviceStateImpressionsMode.Attention -> ShellSettingsViewSensingMode.Attention
                null -> ShellSettingsViewSensingMode.Off
            }
            val sources = runCatching { sensors.sources() }.getOrDefault(emptyList()).take(8).map { s ->
                ShellSettingsSensingSource(
                    kind = s.kind,
                    state = when (s.state) {
                        PlayerApiHostSensingSourceState.Running -> ShellSettingsSensingSourceState.Running
                        PlayerApiHostSensingSourceState.Stopped -> ShellSettingsSensingSourceState.Stopped
                        PlayerApiHostSensingSourceState.Failed -> ShellSettingsSensingSourceState.Failed
                    },
                    diagnostic = s.problem?.take(200),
                )
            }
            ShellSettingsViewSensing(mode, sources)
        }

        // shownSince is the instant this view is built.
        val displayView = ShellSettingsViewDisplay(
            resolution_w = width.toLong(),
            resolution_h = height.toLong(),
            brightness = display?.brightness?.toLong(),
            volume = audio?.volume,
            shownSince = Instant.now().toString(),
            timezone = p.clock.timeZone(),
            locale = p.clock.locale(),
        )

        val versions = ShellSettingsViewVersions(
            platform = "android",
            shell = p.shellVersion,
            core = p.coreVersion,
            webview = facts?.webViewVersion,
            os = facts?.osVersion,
        )

        val wifiOpen = facts?.canWifi == true
        // one_time_deployment is offered only while the device is unpaired and the platform can
        // take a deployment file. Edit mode needs both pairing support in config and a known
        // device.
        val can = ShellSettingsViewCan(
            art_push = true,
            wifi = wifiOpen,
            run_as_access_point = facts?.canJoinWifi == true,
            one_time_deployment = unpaired() && facts?.canDeploymentFile == true,
            contentCache = device != null,
            displayControls = true,
            reboot = p.canReboot,
            enter_impression_edit_mode = config.pairs && device != null,
        )

        return ShellSettingsView(
            access = access,
            screen = screen,
            connection = conn,
            content = content,
            network = network,
            display = displayView,
            sensing = sensing,
            versions = versions,
            can = can,
        )
    }

    /** Formats a proxy URL as `http://host:port`, bracketing an IPv6 host. */
    private fun proxyUrl(host: String, port: Long): String = "http://${if (host.contains(':') && !host.startsWith("[")) "[$host]" else host}:$port"

}
