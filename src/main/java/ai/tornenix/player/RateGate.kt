package ai.tornenix.player

/**
 * Sliding-window limit: at most [limit] calls within [windowMs] milliseconds.
 */
class RateGate(
    private val limit: Int,
    private val windowMs: Long,
    private val now: () -> Long,
) {
    /**
     * One timestamp per call, oldest first; take(3) adds three equal entries.
     */
    private val taken = ArrayDeque<Long>()

    /** null when passage was booked, else the whole seconds to wait. */
    fun take(calls: Int = 1): Long? {
        synchronized(this) {
            // The check and the booking share one lock, so concurrent callers cannot both pass the
            // last slot.
            waiting(calls)?.let { return it }
            val at = now()
            repeat(calls) { taken.addLast(at) }
            return null
        }
    }

    /**
     * null if a call could be taken now, else the whole seconds to wait.
     * Rounds up, and never below one second.
     */
    fun waiting(calls: Int = 1): Long? {
        synchronized(this) {
            val at = now()
            // An entry exactly windowMs old has expired.
            while (taken.isNotEmpty() && at - taken.first() >= windowMs) taken.removeFirst()
            // E.g. limit 3, window 10000, entries 1000, 2000, 3000, now 4000, calls 2: index 1,
            // (2000+10000−4000+999)/1000 = 8 s.
            if (taken.size + calls <= limit) return null
            // The entry that must expire before the requested calls fit.
            return maxOf(1L, (taken[taken.size + calls - limit - 1] + windowMs - at + 999) / 1000)
        }
    }
}
