package ai.tornenix.player.sensing

/**
 * Which captured frames get worked on. Frames that come sooner than the interval are dropped as they come
 * rather than queued behind the detector. The clock is a parameter, so the caller owns time.
 */
class FramePacer(private val intervalMs: Long = 200L) {
    private var last = Long.MIN_VALUE
    /**
     * Take frames on the cadence: keep the first, then every one [intervalMs] on. Up to a tenth of the
     * interval early still counts, so slightly uneven capture does not skip frames.
     */
    fun take(nowMs: Long): Boolean {
        // With the default 200 ms, a frame 180 ms after the last kept one is taken. The sentinel
        // check comes first so the subtraction cannot overflow.
        if (last != Long.MIN_VALUE && nowMs - last < intervalMs - intervalMs / 10) return false
        last = nowMs
        return true
    }

    /** Start fresh: the next frame is kept however soon it comes, and its stamp starts the next interval. */
    fun reset() {
        last = Long.MIN_VALUE
    }
}
