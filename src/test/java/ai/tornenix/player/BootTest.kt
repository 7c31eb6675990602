/*
 * Checks the start-up path under Robolectric. The boot receiver's started service and activity are
 * popped from the shadow application's queues, and the service is created directly so its
 * foreground notification can be inspected. The second test also drives the platform's connection
 * state and checks that the single notification's text follows it.
 */
package ai.tornenix.player

import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start at boot: the receiver starts the service and the screen, and the service comes up in the foreground. */
@RunWith(RobolectricTestRunner::class)
class BootTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun bootStartsServiceAndScreen() {
        // Each nextStarted call pops its queue, so the later null check sees only what the second
        // broadcast started.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(PlayerService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        val screen = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, screen.component?.className)
        // The new-task flag is required because the activity is started from a receiver's context,
        // not from an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, screen.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        // Any other broadcast starts nothing.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun serviceInForeground() {
        // create() runs onCreate, which must already have put the service in the foreground when
        // it returns.
        val controller = Robolectric.buildService(PlayerService::class.java).create()
        try {
            val service = controller.get()
            val shown = shadowOf(service).lastForegroundNotification
            assertEquals(PlayerService.CHANNEL, shown.channelId)
            val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(PlayerService.CHANNEL)
            assertEquals(app.getString(R.string.channel_name), channel.name)
            assertEquals(app.getString(R.string.notification_title), shadowOf(shown).contentTitle)
            assertEquals(app.getString(R.string.status_connecting), shadowOf(shown).contentText)
            // The bundled configuration is ready: the shell runs on the platform.
            assertEquals(listOf("assets/config/device.json"), (service.loaded as DeviceConfig.Loaded.Ready).sources)
            // The platform must exist after create. single() fails if the change posted a second
            // notification instead of updating the first.
            service.platform!!.connectionChanged(true)
            assertEquals(app.getString(R.string.status_connected), shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()).contentText)
        } finally {
            // Destroyed in finally so that a failed assertion still tears the service down.
            controller.destroy()
        }
    }
}
