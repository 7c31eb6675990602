/*
 * Implements the shell's Platform on Android by putting the device's system services and an
 * optional vendor integration behind the interfaces the shell calls. For screen capture, audio,
 * display power, rotation, reboot and Wi-Fi, it tries the vendor first when the vendor reports the
 * ability, then falls back to Android managers, often only when the app is device owner. Broadcast
 * receivers registered through listen go into one list, and close unregisters them after shutting
 * down the sensors, serial, USB and BLE members and before closing the vendor. Hardware members
 * are built at construction only when the device and build support them. The init block reads
 * sensors and display, so it must stay below both declarations.
 */
package ai.tornenix.player

import ai.tornenix.player.ble.AndroidBleScanner
import ai.tornenix.player.ble.BlePermission
import ai.tornenix.player.sensing.Camera2Source
import ai.tornenix.player.sensing.CameraSensors
import ai.tornenix.player.serial.AndroidUsbLink
import ai.tornenix.player.serial.UsbControllers
import ai.tornenix.shell.Audio
import ai.tornenix.shell.AudioState
import ai.tornenix.shell.Captured
import ai.tornenix.shell.Clock
import ai.tornenix.shell.DeploymentText
import ai.tornenix.shell.Display
import ai.tornenix.shell.DisplayState
import ai.tornenix.shell.ErrorOutbox
import ai.tornenix.shell.Facts
import ai.tornenix.shell.Operations
import ai.tornenix.shell.Platform
import ai.tornenix.shell.Samplers
import ai.tornenix.shell.Screen
import ai.tornenix.shell.Sample
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.ProxyInfo
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.StatFs
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.File
import java.net.URI
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tornenix.protocol.DeploymentFileNetworkProxy
import tornenix.protocol.DeploymentFileNetworkWifi
import tornenix.protocol.RpcDeviceDescribeResultHardware
import tornenix.protocol.RpcDeviceDescribeResultHardwareOs

/**
 * The context serves every system-service lookup and receiver registration. The default vendor
 * factory logs through Log.i under TAG.
 */
class AndroidPlatform(
    private val context: Context,
    override val dataDir: File,
    // The box's vendor integration; null on a stock device.
    val vendor: Vendor? = Vendors.create(context) { Log.i(TAG, it) },
) : Platform {
    override val keys = KeystoreDeviceKeys(context, ::log)

    // The page bridge and manifestApplied share this one instance, so a manifest the page has seen
    // can be looked up by hash for its time zone.
    val manifests = ManifestProxy()

    override val page = PageBridge(::log, manifests)

    override val blobs = BlobHost()
    override val media = MediaLayer(context, ::log)

    // Fallback for screen.capture when there is no vendor or the vendor returns null.
    val windowScreen = WindowScreen()

    override val screen = object : Screen {
        override suspend fun capture(maxWidth: Int, format: String): Captured {
            // The vendor capture runs off the caller; fall back to the window capture when it yields nothing.
            vendor?.let { v ->
                val vendorShot = withContext(Dispatchers.IO) { v.capture(maxWidth, format) }
                if (vendorShot != null) return vendorShot
            }
            return windowScreen.capture(maxWidth, format)
        }
    }

    // The vendor is passed as a lambda, so the bridge reads it when it needs it rather than
    // receiving a value at construction.
    override val settings = SettingsBridge(context, { vendor }, ::log)
    // Version and channel values are fixed at build time from BuildConfig.
    override val shellVersion: String = BuildConfig.VERSION_NAME
    override val coreVersion: String = BuildConfig.CORE_VERSION
    override val shellBuild: Long = BuildConfig.VERSION_CODE.toLong()
    override val shellCommit: String = BuildConfig.COMMIT
    override val channel: String = BuildConfig.FLAVOR_stack

    // Receivers registered through [listen]; unregistered in [close].
    private val receivers = ArrayList<BroadcastReceiver>()

    // A copy-on-write list lets connectionChanged iterate while another thread adds a listener,
    // without a ConcurrentModificationException.
    private val connectionListeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    override val facts = object : Facts {
        // The model name, prefixed with the manufacturer unless it already starts with it.
        override val model: String =
            Build.MODEL.let {
                // For example, model "Pixel 7" from manufacturer "Google" becomes "Google Pixel
                // 7". A model "SAMSUNG SM-T" from manufacturer "samsung" stays as it is, because
                // the check ignores case.
                if (it.startsWith(Build.MANUFACTURER, ignoreCase = true)) it else "${Build.MANUFACTURER} $it"
            }

        override fun resolution(): Pair<Int, Int> {
            // getRealSize reports the full pixel size of the default display, not reduced by
            // system bars.
            val defaultDisplay = context.getSystemService(DisplayManager::class.java).getDisplay(android.view.Display.DEFAULT_DISPLAY)
            val point = Point()
            @Suppress("DEPRECATION")
            defaultDisplay.getRealSize(point)
            return point.x to point.y
        }
    }

    override val clock = object : Clock {
        override fun timeZone(): String = TimeZone.getDefault().id

        override fun locale(): String = Locale.getDefault().toLanguageTag()

        override fun onChange(listener: (String) -> Unit) {
            // Each call registers two more receivers. They stay registered until close, so calling
            // onChange twice delivers every event twice.
            listen(IntentFilter(Intent.ACTION_TIMEZONE_CHANGED)) { listener("time-zone-changed") }
            listen(IntentFilter(Intent.ACTION_TIME_CHANGED)) { listener("clock-adjusted") }
        }
    }

    override val audio = object : Audio {
        // The last volume asked for, so a read-back reports it instead of the rounded stream index.
        @Volatile private var asked: Int? = null
        // Written on every get, so onChange can compare a fresh reading with the previous one.
        @Volatile private var last: AudioState? = null
        private val manager: AudioManager = context.getSystemService(AudioManager::class.java)

        private val max: Int
            get() = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

        // The vendor, when it controls audio.
        private val tv: Vendor?
            get() = vendor?.takeIf { it.canSetAudio }

        override val supported: Boolean
            get() = tv != null || vendor == null || !manager.isVolumeFixed

        override val levels: Boolean
            get() = tv?.canSetVolume ?: true

        override fun get(): AudioState {
            val state =
                tv?.audio()
                    ?: AudioState(
                        Volume.report(manager.getStreamVolume(AudioManager.STREAM_MUSIC), max, asked),
                        manager.isStreamMute(AudioManager.STREAM_MUSIC),
                    )
            last = state
            return state
        }

        override fun set(volume: Int?, muted: Boolean?): AudioState {
            // Reading the getter once keeps the vendor decision consistent for the whole call and
            // allows the smart cast below.
            val tv = tv
            if (tv != null) {
                tv.setAudio(volume, muted)
                return get()
            }
            if (volume != null) {
                // Recorded before the stream is changed, so the following get() reports the
                // requested value.
                asked = volume
                // Flags of 0 set the index without showing the system volume panel.
                manager.setStreamVolume(AudioManager.STREAM_MUSIC, Volume.toIndex(volume, max), 0)
            }
            if (muted != null) {
                // Mute uses a separate adjust call, so volume and mute can each be changed alone
                // when the other argument is null.
                manager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    if (muted) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE,
                    0,
                )
            }
            return get()
        }

        override fun onChange(listener: (AudioState?) -> Unit) {
            // Notifies only when the state differs from the last one read.
            val check = {
                val previous = last
                val state = get()
                if (state != previous) listener(state)
            }
            val filter =
                IntentFilter().apply {
                    addAction(VOLUME_CHANGED)
                    addAction(MUTE_CHANGED)
                }
            listen(filter) { i ->
                if (i.getIntExtra(EXTRA_STREAM, AudioManager.STREAM_MUSIC) == AudioManager.STREAM_MUSIC) check()
            }
            // Vendor display changes also trigger the comparison, for audio state that the vendor
            // controls.
            vendor?.onDisplayChange { check() }
        }
    }

    // Used by display when there is no vendor path: window holds the brightness override and
    // rotation applies degrees.
    val window = WindowBrightness()
    val rotation = WindowRotation()


    override val errors: ErrorOutbox?
        get() = ErrorReports.outbox

    override fun reportError(error: Throwable, where: String): Boolean =
        ErrorReports.report(error, where)

    override fun log(message: String) {
        Log.i(TAG, message)
    }

    override fun contentVolume(dir: File): ai.tornenix.shell.Volume? = runCatching {
        // The directory is created first because StatFs needs an existing path. Any failure yields
        // null instead of an exception.
        dir.mkdirs()
        StatFs(dir.path).run { ai.tornenix.shell.Volume(totalBytes, availableBytes) }
    }.getOrNull()

    override fun connectionChanged(online: Boolean) {
        for (listener in connectionListeners) listener(online)
    }

    fun onConnection(listener: (Boolean) -> Unit) {
        connectionListeners.add(listener)
    }

    // Registers a non-exported receiver that stays registered until [close].
    internal fun listen(filter: IntentFilter, onReceive: (Intent) -> Unit) {
        val r =
            object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) = onReceive(i)
            }
        // Not exported, so only the system and this app can deliver these broadcasts.
        // ContextCompat applies the flag across API levels.
        ContextCompat.registerReceiver(context, r, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        receivers.add(r)
    }

    fun close() {
        // serial wraps usb, so it is closed before usb. The vendor is closed last, after the
        // receivers that call into it are gone.
        sensors?.close()
        serial?.close()
        usb?.close()
        ble?.close()
        // Each unregister is wrapped on its own, so one failure does not leave the remaining
        // receivers registered.
        for (r in receivers) runCatching { context.unregisterReceiver(r) }
        receivers.clear()
        vendor?.close()
    }

    override fun deploymentFile(): DeploymentText? = DeviceOwner.deploymentFile(context)

    // Re-applies configuration when the application restrictions change.
    fun onRestrictionsChanged(listener: () -> Unit) =
        listen(IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED)) { listener() }

    override val management: String
        get() {
            // An available vendor takes precedence over the device-owner status.
            if (vendor?.available == true) return "vendor"
            return DeviceOwner.management(context).wire
        }

    override val canReboot: Boolean
        get() = (vendor?.canReboot == true) || DeviceOwner.isOwner(context)

    override fun reserveReboot(): Long? =
        if (vendor?.canReboot == true) vendor.reserveReboot() else null

    override fun reboot() {
        // The vendor reboots when it can; otherwise the device owner does.
        if (vendor?.canReboot == true) {
            vendor.reboot()
            return
        }
        // DevicePolicyManager.reboot is a device-owner call, which matches the owner check in
        // canReboot.
        context
            .getSystemService(DevicePolicyManager::class.java)
            .reboot(DeviceOwner.admin(context))
    }

    // Lets the vendor follow the time zone of the applied manifest, if it names one.
    override fun manifestApplied(hash: String) {
        manifests.timeZoneOf(hash)?.let { vendor?.followTimeZone(it) }
    }

    override val operations: Operations?
        get() = vendor?.operations

    override fun hardware(): RpcDeviceDescribeResultHardware {
        // OS facts from android.os.Build; blank values become null.
        val os =
            RpcDeviceDescribeResultHardwareOs(
                "Android",
                Build.VERSION.RELEASE?.ifBlank { null }?.take(64),
                Build.ID?.ifBlank { null }?.take(128),
            )
        val vendorHardware = vendor?.hardware()
        // Vendor hardware facts are kept; only a missing os field is filled from Android.
        return if (vendorHardware != null) vendorHardware.copy(os = vendorHardware.os ?: os)
        else RpcDeviceDescribeResultHardware(os = os)
    }

    // Only a device owner can set the global proxy.
    override fun applyGlobalProxy(proxy: DeploymentFileNetworkProxy): Boolean {
        if (!DeviceOwner.isOwner(context)) return false
        val uri = URI(proxy.url)
        context
            .getSystemService(DevicePolicyManager::class.java)
            .setRecommendedGlobalProxy(
                DeviceOwner.admin(context),
                ProxyInfo.buildDirectProxy(uri.host, if (uri.port > 0) uri.port else 80, proxy.bypass ?: emptyList()),
            )
        return true
    }

    override fun applyWifi(wifi: DeploymentFileNetworkWifi): Boolean {
        // The vendor joins first; a declined join falls through to the device-owner path.
        if (vendor?.joinWifi(wifi) == true) return true
        // The Wi-Fi fallback needs device-owner rights; otherwise the network is not applied.
        if (!DeviceOwner.isOwner(context)) return false
        val wifiManager =
            context.applicationContext.getSystemService(WifiManager::class.java)
                ?: return false
        @Suppress("DEPRECATION")
        val config =
            WifiConfiguration().apply {
                // WifiConfiguration expects SSID and passphrase in double quotes. A network
                // without a psk is set up as open, with key management NONE.
                SSID = "\"${wifi.ssid}\""
                hiddenSSID = wifi.hidden == true
                if (wifi.psk != null) preSharedKey = "\"${wifi.psk}\""
                else allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            }
        @Suppress("DEPRECATION") val id = wifiManager.addNetwork(config)
        // addNetwork returns a negative id on failure. Passing true to enableNetwork also disables
        // the other configured networks.
        @Suppress("DEPRECATION") return id >= 0 && wifiManager.enableNetwork(id, true)
    }

    // Display controls: the vendor's where it offers them, Android's own managers otherwise.
    override val display = object : Display {
        // Brightness and rotation always have an Android fallback, so both are always reported as
        // available.
        override val canSetBrightness = true

        override val canRotate = true
        private val power: PowerManager = context.getSystemService(PowerManager::class.java)

        override val canSetPower: Boolean
            get() = vendor?.canSetPower == true || DeviceOwner.isOwner(context)

        override fun rotate(degrees: Int): Boolean {
            // The fallback rotation reports success unconditionally.
            if (vendor?.canRotate == true) return vendor.rotate(degrees)
            rotation.set(degrees)
            return true
        }

        override fun get(): DisplayState {
            // The vendor's power state when it reports one, else the interactive state.
            val state = vendor?.power() ?: if (power.isInteractive) "on" else "standby"

            // The window brightness override, else the system brightness.
            val brightness = window.percent ?: systemBrightness()
            return DisplayState(state, brightness)
        }

        override fun set(power: String?, brightness: Int?): DisplayState {
            // The value is clamped before use: 150 becomes 100 and -5 becomes 0. Brightness goes
            // through the window even when the vendor handles power.
            if (brightness != null) window.set(brightness.coerceIn(0, 100))
            // When the vendor sets the power, the method returns at once, skipping the
            // device-owner path and the wait below.
            if (power != null && vendor?.canSetPower == true) {
                vendor.setPower(power == "on")
                return get()
            }
            // Device owner: lockNow for standby, a short full wake lock that wakes the screen for on.
            if (power == "standby") {
                context.getSystemService(DevicePolicyManager::class.java).lockNow()
            } else if (power == "on") {
                @Suppress("DEPRECATION")
                this.power.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK or
                        PowerManager.ACQUIRE_CAUSES_WAKEUP or
                        PowerManager.ON_AFTER_RELEASE,
                    "tornenix:display-on",
                ).acquire(3_000)
            }

            // Waits up to two seconds for the screen to reach the requested state.
            if (power != null) {
                // This polls 20 times at 100 ms, blocking the calling thread. Any non-null power
                // other than "on" waits for the screen to become non-interactive.
                var waited = 0
                while (waited < 20 && this.power.isInteractive != (power == "on")) {
                    Thread.sleep(100)
                    waited++
                }
            }
            return get()
        }

        override fun onChange(listener: (DisplayState) -> Unit) {
            // Screen on and off broadcasts always call the listener with a fresh state, without
            // comparing it to an earlier one.
            listen(IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
            }) { listener(get()) }

            // Vendor display changes notify only when the power state differs from the last one seen.
            var cachedState = get().power
            vendor?.onDisplayChange { val cur = get(); if (cur.power != cachedState) { cachedState = cur.power; listener(cur) } }
        }

        // The system brightness scaled from 0-255 to 0-100, or null when it can't be read.
        private fun systemBrightness(): Int? =
            runCatching {
                (Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS) * 100 / 255.0)
                    .roundToInt()
            }.getOrNull()
    }

    // Camera sensing only when the box has a camera and the build asks for it.
    val camera: Camera2Source? =
        if (CameraSensors.boxHasCamera(context) &&
            CameraSensors.buildAsksForCamera(context)
        ) {
            Camera2Source(context, ::log)
        } else {
            null
        }
    override val sensors: CameraSensors? =
        camera?.let { CameraSensors(it, AndroidCameraPermission(context), CameraSensors.pipelines(context.assets), ::log) }

    private val usb: AndroidUsbLink? =
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            AndroidUsbLink(context, ::log)
        } else {
            null
        }

    override val serial: UsbControllers? = usb?.let { UsbControllers(it, ::log) }

    // Tells the sensors whether the display is powered, now and on every change.
    init {
        // "standby" is the only state treated as unpowered, so any other power string from the
        // vendor counts as on.
        sensors?.let { s ->
            s.displayPower(display.get().power != "standby")
            display.onChange { s.displayPower(it.power != "standby") }
        }
    }

    // Declared after the init block, which does not use it. close does reach it, and by then
    // construction has finished.
    override val ble: AndroidBleScanner? = if (BlePermission.buildAsks(context)) AndroidBleScanner(context, AndroidBlePermission(context), ::log) else null

    override val samplers = object : Samplers {
        override fun sample(contentDir: File): Sample {
            val mem =
                ActivityManager.MemoryInfo()
                    .also { context.getSystemService(ActivityManager::class.java).getMemoryInfo(it) }

            contentDir.mkdirs()
            // StatFs throws on a missing path, so the directory is created first. This call has no
            // runCatching, unlike contentVolume.
            val stat = StatFs(contentDir.path)

            val (network, rssi) = network()

            // Vendor-supplied values take precedence; null on a stock device.
            val vSample = vendor?.sample()

            // Registering a null receiver returns the sticky battery intent without leaving
            // anything registered. Each value defaults to false or -1 when the intent is null.
            val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val chargePresent = intent?.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false) ?: false
            val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1

            // Used memory in percent, rounded to one decimal place.
            val memPct =
                vSample?.memPct
                    ?: if (mem.totalMem > 0L) {
                        // With total 4000 and available 1234, the ratio is 1 - 0.3085 = 0.6915.
                        // That gives 691.5, which rounds to 692 and becomes 69.2. A total of 0
                        // gives null.
                        Math.round((1.0 - mem.availMem.toDouble() / mem.totalMem) * 1000.0) / 10.0
                    } else null

            // A vendor network type brings its own signal; the local reading is kept only when the types match.
            val signal =
                if (vSample != null && vSample.networkType != null) {
                    // If the vendor supplies both a type and a dBm value, the vendor's value is
                    // used. If it supplies a type but no dBm, the local reading is kept only when
                    // the types match, and otherwise the signal is null. Without a vendor type,
                    // the local reading is used.
                    vSample.rssiDbm ?: if (vSample.networkType == network) rssi else null
                } else rssi

            return Sample(
                vSample?.cpuPct,
                memPct,
                vSample?.tempC,
                stat.totalBytes,
                stat.availableBytes,
                vSample?.networkType ?: network,
                signal,
                if (chargePresent && level >= 0 && scale > 0) {
                    // Level 45 on scale 100 gives 45.0. Level 3 on scale 7 gives 428.57, which
                    // rounds to 429 and becomes 42.9. With no battery present, or bad extras, the
                    // value is null.
                    Math.round(level * 1000.0 / scale) / 10.0
                } else null,
                if (chargePresent) status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL else null,
            )
        }

        // The active network's type and, on Wi-Fi, its signal strength in dBm.
        private fun network(): Pair<String?, Int?> {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            // Without an active network, or without capabilities for it, both the type and the
            // signal are null.
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return null to null
            val network =
                NetworkTypes.of(
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
                )

            // Only the "wifi" type goes on to read a signal strength.
            if (network != "wifi") return network to null
            val rssi =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    (caps.transportInfo as? WifiInfo)?.rssi
                } else {
                    @Suppress("DEPRECATION")
                    context
                        .applicationContext
                        .getSystemService(WifiManager::class.java)
                        ?.connectionInfo
                        ?.rssi
                }
            // Readings outside -127..0 dBm are dropped.
            return network to rssi?.takeIf { it in -127..0 }
        }
    }

    // The action and extra strings are the ones audio.onChange filters on. TAG labels every line
    // written by log.
    companion object {
        const val EXTRA_STREAM = "android.media.EXTRA_VOLUME_STREAM_TYPE"
        const val MUTE_CHANGED = "android.media.STREAM_MUTE_CHANGED_ACTION"
        const val TAG = "TornenixShell"
        const val VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION"
    }
}
