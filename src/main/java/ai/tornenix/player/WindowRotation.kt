package ai.tornenix.player

import android.content.pm.ActivityInfo

/**
 * Applies a window rotation in degrees to the player Activity. Held until the Activity
 * attaches, so a value set before the window exists still lands.
 */
class WindowRotation {
    companion object {
        /**
         * Maps a rotation in degrees to an Activity orientation lock. Quarter turns are counted
         * from the device's natural orientation, so the mapping depends on whether that is
         * landscape or portrait.
         */
        fun orientationFor(degrees: Int, naturalLandscape: Boolean): Int {
            val fromLandscape = listOf(
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
            )
            val fromPortrait = listOf(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            )
            // Integer division truncates toward zero, so 45 and -45 both give 0. The double modulo
            // wraps negatives, so -90 gives index 3 and 450 gives index 1.
            return (if (naturalLandscape) fromLandscape else fromPortrait)[((degrees / 90) % 4 + 4) % 4]
        }
    }

    @Volatile
    private var apply: ((Int) -> Unit)? = null

    /** The last-set rotation degrees; null until set. */
    @Volatile
    var degrees: Int? = null
        private set

    fun set(degrees: Int) {
        this.degrees = degrees
        // The callback gets raw degrees, not an orientation; orientationFor does that mapping.
        apply?.invoke(degrees)
    }

    /** Give the Activity a way to apply, and replay the current rotation onto the new window. */
    fun attach(apply: ((Int) -> Unit)?) {
        this.apply = apply
        // Replays only a value set earlier, so a new window starts with the last requested
        // rotation.
        degrees?.let { apply?.invoke(it) }
    }
}
