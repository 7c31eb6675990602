/*
 * Polls a value from the test thread while letting Robolectric's paused main looper run the work
 * queued on it.
 */
package ai.tornenix.player

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [value] gives something, for up to [timeoutMs]. */
internal fun <T : Any> mainUntil(timeoutMs: Long = 20_000, value: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Each pass first idles the main looper so posted callbacks run, then reads value; an
        // immediately non-null value returns after one pass.
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        // Past the deadline this throws IllegalStateException; the 20 ms sleep gives other threads
        // time between passes.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
