package ai.tornenix.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Starts the agent service and brings the player up when the device boots or this
 * package is replaced.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast is ignored; only boot and replacement of this package start
        // anything.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return
        // The foreground start may still be refused; that is logged, not fatal.
        try {
            // Once started this way, the service must call startForeground soon after starting.
            ContextCompat.startForegroundService(context, Intent(context, PlayerService::class.java))
        } catch (e: IllegalStateException) {
            Log.i(AndroidPlatform.TAG, "the service did not start from the broadcast: ${e.message}")
        }
        // The player comes up too; a failure here is only logged.
        runCatching {
            // NEW_TASK again, since a receiver's context has no task of its own.
            context.startActivity(
                Intent(context, PlayerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.onFailure { Log.i(AndroidPlatform.TAG, "the screen did not come up at boot: ${it.message}") }
    }
}
