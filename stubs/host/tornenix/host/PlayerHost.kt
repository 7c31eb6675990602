// The host's part of starting the app under Robolectric, which stands in for the Android device
// on this machine. What the system and a launcher would do, and no more: it sends the boot
// broadcast, creates and starts the services the app starts and hands their binders to whoever
// binds them, gives the files dir a storage volume, starts PlayerActivity as a launcher does,
// prints the app's log and its notification as it changes, and keeps the main looper running in
// real time. The app's own classes do the rest, with the bundled src/main/assets/config/device.json.
// Run: mvn -q -B test -Dtest=PlayerHost [-Dhost.seconds=N] (without host.seconds: until Ctrl-C).
package tornenix.host

import ai.tornenix.player.PlayerActivity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PlayerHost {
    private val app = RuntimeEnvironment.getApplication()
    /** The services created so far, by component; each start gets the next start id. */
    private val services = HashMap<ComponentName, ServiceController<out Service>>()
    private var startId = 0
    private var notifications = ""

    @Test
    fun run() {
        ShadowLog.stream = System.out
        // The volume under the files dir, sized as this machine's disk (StatFs counts 4 KiB blocks).
        val disk = app.filesDir.apply { mkdirs() }
        fun blocks(bytes: Long) = (bytes / ShadowStatFs.BLOCK_SIZE).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        ShadowStatFs.registerStats(disk, blocks(disk.totalSpace), blocks(disk.freeSpace), blocks(disk.usableSpace))

        // The system boots first, so the service the receiver starts exists before anything binds it.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        startServices()
        // The launcher's part: the app's entry, started as a tap on its icon starts it.
        Robolectric.buildActivity(
            PlayerActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
        ).setup()

        // The main looper runs in real time until the duration given ends, or Ctrl-C.
        val end = System.getProperty("host.seconds")?.toLong()?.let { System.nanoTime() + it * 1_000_000_000 }
        var last = System.nanoTime()
        while (end == null || System.nanoTime() < end) {
            startServices()
            showNotifications()
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
            last = now
            Thread.sleep(10)
        }
        services.values.forEach { it.destroy() }
    }

    /** Prints the app's notifications when they change, as the status bar would show them. */
    private fun showNotifications() {
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.joinToString {
            "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
        }
        if (shown != notifications) println("notification: $shown").also { notifications = shown }
    }

    /** Creates each service the app has started and not yet created, and delivers each start. */
    private fun startServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val component = intent.component ?: continue
            // Each service gets its binder here once, when it is created, from onBind with the
            // first start intent; Android calls onBind only when a client first binds, with that
            // client's intent.
            val controller = services.getOrPut(component) {
                Robolectric.buildService(Class.forName(component.className).asSubclass(Service::class.java), intent).create()
                    .also { shadowOf(app).setComponentNameAndServiceForBindService(component, it.get().onBind(intent)) }
            }
            controller.startCommand(0, ++startId)
        }
    }
}
