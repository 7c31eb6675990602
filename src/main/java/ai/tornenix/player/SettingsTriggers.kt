package ai.tornenix.player

import android.view.KeyEvent
import kotlin.math.hypot
import kotlin.math.max

class SettingsTriggers {
    /** Two seconds without moving away opens the page. */
    companion object {
        const val HOLD_MS = 2000L

        /** ...and so does five taps in the top corner, close together. */
        const val TAPS = 5
        const val WITHIN_MS = 3000L

        /** The menu key, the settings key, or Ctrl+Shift+S without Alt. */
        fun isKey(
            keyCode: Int,
            ctrl: Boolean,
            shift: Boolean,
            alt: Boolean
        ): Boolean = keyCode == KeyEvent.KEYCODE_MENU ||
            keyCode == KeyEvent.KEYCODE_SETTINGS ||
            (
                keyCode == KeyEvent.KEYCODE_S &&
                    ctrl &&
                    shift &&
                    !alt
            )

        /**
         * The top-left settings corner: a tenth of the short side, with a floor
         * of 48dp for small screens.
         */
        fun inCorner(
            x: Float,
            y: Float,
            width: Int,
            height: Int,
            density: Float
        ): Boolean {
            // For 1920x1080 at density 2: max(96, 108) = 108 px. For 480x320 at density 1.5:
            // max(72, 32) = 72 px.
            val edge = max(48f * density, minOf(width, height) * 0.10f)
            return x <= edge && y <= edge
        }

        /** OK on a remote or keyboard: KEYCODE_DPAD_CENTER or KEYCODE_ENTER. */
        fun isSelect(keyCode: Int): Boolean = keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            keyCode == KeyEvent.KEYCODE_ENTER
    }

    /**
     * The press's x, y and time; null when no hold is in progress.
     */
    private var down: Triple<Float, Float, Long>? = null
    private val taps = ArrayDeque<Long>()

    /** A tap outside the corner forgets the earlier ones; taps older than the window
     * are forgotten too. True once five landed. */
    fun tap(
        inside: Boolean,
        at: Long
    ): Boolean {
        if (!inside) {
            taps.clear()
            return false
        }
        // A tap exactly WITHIN_MS after the oldest drops it, so the five taps must span less than
        // 3000 ms.
        while (taps.isNotEmpty() && at - taps.first() >= WITHIN_MS) taps.removeFirst()
        taps.addLast(at)
        if (taps.size < TAPS) return false
        // Cleared after firing, so a sixth tap starts a new count.
        taps.clear()
        return true
    }

    fun press(
        x: Float,
        y: Float,
        at: Long
    ) {
        down = Triple(x, y, at)
    }

    fun move(
        x: Float,
        y: Float,
        slop: Float
    ) {
        val d = down ?: return
        // Moving past the slop cancels the hold until the next press.
        if (hypot(x - d.first, y - d.second) > slop) down = null
    }

    fun release() {
        down = null
    }

    /** True once the hold has lasted long enough; then the gesture is spent. */
    fun held(at: Long): Boolean {
        val d = down ?: return false
        if (at - d.third < HOLD_MS) return false
        // Cleared so one press opens the page only once.
        down = null
        return true
    }
}
