package ai.tornenix.player

/**
 * Applies a window brightness (0..100 percent) to the live player window.
 * Held until the Activity attaches, so a value set before the window exists still lands.
 */
class WindowBrightness {
    @Volatile
    private var apply: ((Float) -> Unit)? = null

    /** The last-set brightness percent; null until set. */
    @Volatile
    var percent: Int? = null
        private set

    fun set(percent: Int) {
        this.percent = percent
        // Percent becomes a 0..1 fraction, so 50 gives 0.5f. The value is not clamped to the
        // 0..100 range.
        apply?.invoke(percent / 100f)
    }

    /** Give the Activity a way to apply, and replay the current brightness onto the new window. */
    fun attach(apply: ((Float) -> Unit)?) {
        this.apply = apply
        // Passing null detaches. Later calls to set then only store the value until another attach
        // replays it.
        percent?.let { apply?.invoke(it / 100f) }
    }
}
