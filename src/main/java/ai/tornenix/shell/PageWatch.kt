package ai.tornenix.shell

// The page's health: messages prove it is alive, and a watched page that stays
// silent on screen for `stuckMs` counts as stuck.
class PageWatch(private val now: () -> Long, private val stuckMs: Long) {
    private var aliveAt: Long? = null

    fun started() { aliveAt = now() }
    fun ended() { aliveAt = null }
    /**
     * Before started() or after ended(), this does nothing.
     */
    fun alive() {
        // Only a watched page is alive.
        if (aliveAt != null) aliveAt = now()
    }

    // The stall length once it reaches `stuckMs`, or null.
    fun stuck(onScreen: Boolean): Long? {
        val since = aliveAt ?: return null
        if (!onScreen) {
            // Time off screen never counts toward a stall.
            aliveAt = now()
            return null
        }
        // With stuckMs 5000 and the last sign of life at 1000, a check at 6500 returns 5500.
        val stalled = now() - since
        if (stalled < stuckMs) return null
        // Watching stops, so a stall is reported once; started() resumes it.
        aliveAt = null
        return stalled
    }
}
