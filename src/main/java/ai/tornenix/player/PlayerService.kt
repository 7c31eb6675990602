package ai.tornenix.player

import ai.tornenix.player.DeviceConfig.Loaded
import ai.tornenix.shell.Shell

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.ServiceCompat

import java.io.File

/**
 * Foreground service that holds the [Shell] and the [AndroidPlatform] it runs on,
 * independent of any activity.
 */
class PlayerService : Service() {

    /** The loaded configuration. */
    lateinit var loaded: DeviceConfig.Loaded
        private set

    /** The hardware abstraction. Null until configured in [onCreate]. */
    var platform: AndroidPlatform? = null
        private set

    private var shell: Shell? = null

    /** Whether the platform reports the connection as up. */
    @Volatile private var connected = false

    override fun onCreate() {
        super.onCreate()
        // Satisfy the foreground deadline before anything that could run long.
        startInForeground()

        // Overrides stay off here, so only the bundled configuration is read and any device.json
        // found in the files dirs is logged as ignored.
        loaded = load(this)
        // On Missing the service stays in the foreground but leaves platform and shell null, so
        // the forwarders and onDestroy do nothing.
        val ready = loaded as? Loaded.Ready ?: run {
            Log.w(TAG, "not configured: ${(loaded as Loaded.Missing).reason}")
            return
        }
        Log.i(TAG, "configuration from ${ready.sources.joinToString()}")

        val platform = AndroidPlatform(this, filesDir)
        val shell = Shell(ready.config, platform)
        // Tell the shell when the page went away.
        platform.page.onPageGone = { shell.pageReloaded(it) }
        // A page load the shell did not ask for.
        platform.page.onUnasked = { shell.pageLoadedByItself() }
        // The notification is reposted under the same id, so only its status text changes.
        platform.onConnection { up ->
            connected = up
            notifyStatus()
        }
        // Apply the device-owner policy at start.
        DeviceOwner.apply(this, false)
        // Reapply the device-owner policy with the current system-settings permission.
        platform.page.onUnpaired = { DeviceOwner.apply(this, platform.settings.systemSettingsAllowed) }
        // Changed restrictions: let the shell re-evaluate the deployment.
        platform.onRestrictionsChanged { shell.deploymentChanged() }
        // Vendor capability changes are forwarded to the shell.
        platform.vendor?.onChange { shell.capabilitiesChanged() }
        platform.vendor?.start()
        // The fields are set only after every callback is wired. The callbacks capture the local
        // shell, not these fields.
        this.platform = platform
        this.shell = shell

        // Started last, so events raised while starting find their callbacks registered and the
        // forwarders already see the shell.
        shell.start()
    }

    /** Forwards a deployment change to the shell, if it is running. */
    fun deploymentChanged() = shell?.deploymentChanged() ?: Unit

    /** Forwards a settings trigger to the shell, if it is running. */
    fun settingsTrigger() = shell?.settingsTrigger() ?: Unit

    /** Forwards a completed settings hold to the shell, if it is running. */
    fun settingsHeld() = shell?.settingsHeld() ?: Unit

    inner class Local : Binder() {
        /** The service itself, for bound clients. */
        val service: PlayerService get() = this@PlayerService
    }

    /** Lets a bound client reach the service through [Local]. */
    override fun onBind(intent: Intent?): IBinder = Local()

    /** Restart if the system kills us — `START_STICKY`. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // The shell stops before the platform it runs on is closed. Both are null when
        // configuration was missing.
        shell?.stop()
        platform?.close()
        super.onDestroy()
    }

    // --- Foreground -------------------------------------------------------------

    private fun startInForeground() {
        val notification = notification()
        // From API 34 a typed start is used. Older releases take the untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION,
                notification,
                foregroundTypes(),
            )
        } else {
            startForeground(NOTIFICATION, notification)
        }
    }

    /**
     * Special use always; connected device as well once the Bluetooth scan
     * permission is granted on API 34 and above.
     */
    private fun foregroundTypes() =
        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE or
            // Only with the scan permission granted: a type without its permission is refused.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED
            ) ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0

    /** Restarts the foreground state so that its types follow the granted permissions. */
    fun foregroundTypesChanged() {
        // Called again while already in the foreground. This replaces the types in place and does
        // not start a second service.
        try {
            startInForeground()
        } catch (e: Throwable) {
            // A refused restart leaves the current foreground state in place.
        }
    }

    private fun notifyStatus() {
        val manager = getSystemService(NotificationManager::class.java)
        // Same id as the foreground notification, so this replaces it instead of adding a second
        // one.
        manager.notify(NOTIFICATION, notification())
    }

    private fun notification(): Notification {
        // Request code 0 with the same intent, so every rebuild yields the same PendingIntent.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, PlayerActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // The channel must already exist; this service never creates it, createChannel does.
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.notification)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(
                getString(
                    if (connected) R.string.status_connected else R.string.status_connecting,
                ),
            )
            .setContentIntent(open)
            .setOngoing(true)
            .setShowWhen(false)
            .build()
    }

    companion object {
        const val CHANNEL = "player"
        private const val TAG = "TornenixShell"
        /**
         * Must not be 0, which startForeground rejects.
         */
        private const val NOTIFICATION = 1

        /** The single low-importance channel the service reports under. */
        fun createChannel(context: Context) {
            // Creating a channel with an existing id updates its name and description; it does not
            // add a second channel.
            val channel = NotificationChannel(
                CHANNEL,
                context.getString(R.string.channel_name),
                NotificationManager.IMPORTANCE_LOW, // no sound, no heads-up — it is only a status line
            ).apply {
                description = context.getString(R.string.channel_description)
                setShowBadge(false)
            }
            context.getSystemService(NotificationManager::class.java)
                .createNotificationChannel(channel)
        }

        /**
         * Reads the bundled `config/device.json` and, when [overrides] is set, any
         * `device.json` in the external or internal files dir. Files found but not
         * allowed are logged and ignored.
         */
        fun load(context: Context, overrides: Boolean = false): Loaded {
            // A missing or unreadable asset yields null, and resolve decides what that means.
            val baked = runCatching {
                context.assets.open("config/device.json")
                    .bufferedReader().use { it.readText() }
            }.getOrNull()
            // External dir comes first. It is null without external storage and is then dropped.
            val override = listOfNotNull(context.getExternalFilesDir(null), context.filesDir)
                .map { File(it, "device.json") }
            val found = override.filter { it.isFile }
            val used = if (overrides) found else emptyList()
            // Empty when overrides are on; otherwise every file found.
            val ignored = found - used.toSet()
            ignored.forEach {
                Log.w(TAG, "ignored ${it.path}: a release build reads only its own configuration")
            }
            val loaded = DeviceConfig.resolve(
                baked,
                used.map { DeviceConfig.Override(it.readText(), it.parentFile!!) },
                context.filesDir,
                listOf("assets/config/device.json") + used.map { it.path },
                Vendors.deviceType(context),
            )
            // When nothing is configured, name the files that were ignored.
            if (loaded is Loaded.Missing && ignored.isNotEmpty()) {
                // E.g. reason "no config" with one file gives "no config /x/device.json was
                // ignored: …"; two files are joined by " and ".
                return Loaded.Missing(
                    loaded.reason + " " + ignored
                        .joinToString(" and ") { it.path } +
                        " was ignored: a release build reads only its own configuration.",
                )
            }
            return loaded
        }
    }
}
