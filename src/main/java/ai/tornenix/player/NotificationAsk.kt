package ai.tornenix.player

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import java.io.File

/** Asks for the notification permission once: when it is wanted and not yet asked. */
object NotificationAsk {

    private const val ASKED = "asked.notifications"

    /**
     * build is BuildConfig.ASKS_FOR_NOTIFICATIONS, false in this build, so this overload returns
     * false on every device.
     */
    fun wanted(context: Context): Boolean = wanted(
        build = BuildConfig.ASKS_FOR_NOTIFICATIONS,
        sdk = Build.VERSION.SDK_INT,
        // TVs are not asked.
        tv = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK),
        // Only touch devices are asked.
        touchscreen = context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN),
        deployed = DeviceOwner.deploymentFile(context) != null,
        granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED,
        asked = File(context.filesDir, ASKED).isFile,
    )

    /** Mark the question as asked: it is asked once, and denial is respected. */
    fun asked(context: Context) {
        // Only the file's existence is read back, so its content stays empty.
        File(context.filesDir, ASKED).writeText("")
    }

    /**
     * This overload reads no Context, so the rule can be checked with plain values. Every
     * condition must hold for the question to be asked.
     */
    fun wanted(
        build: Boolean,
        sdk: Int,
        tv: Boolean,
        touchscreen: Boolean,
        deployed: Boolean,
        granted: Boolean,
        asked: Boolean,
    ): Boolean = build && sdk >= Build.VERSION_CODES.TIRAMISU && !tv && touchscreen && !deployed && !granted && !asked
}
