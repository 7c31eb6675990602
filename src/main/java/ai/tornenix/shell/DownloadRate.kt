package ai.tornenix.shell

/**
 * Rates payloads arrive at: kilobits per second, averaged over the time at
 * least one download was receiving — each download counted from its first
 * received byte until its ended() call. When downloads overlap, the time is
 * counted once, never per concurrent stream. One [start] per download: the
 * returned handle carries the bytes it receives and ends its interval.
 */
class DownloadRate(private val now: () -> Long = System::nanoTime) {
    private var bytes = 0L
    private var busyNanos = 0L
    private var receiving = 0
    private var since = 0L

    fun start(): Download = Download()

    /** The interval's rate, restarting the average; null when nothing was rated. */
    @Synchronized
    fun take(): Double? {
        // Closes the open busy stretch at now and restarts it, so a download still receiving adds
        // only its later time to the next interval.
        if (receiving > 0) { val t = now(); busyNanos += t - since; since = t }
        val b = bytes; val ns = busyNanos
        // 2,000,000 bytes over 2e9 ns gives 2e6 * 8e6 / 2e9 = 8000 kbit/s.
        val rate = if (b >= MIN_BYTES && ns > 0) Math.round(b * 8e6 / ns).toDouble() else null
        bytes = 0L; busyNanos = 0L
        return rate
    }

    private companion object {
        /** Rates are kept only from intervals that downloaded at least this many bytes. */
        const val MIN_BYTES = 1_000_000L
    }

    inner class Download internal constructor() {
        private var begun = false

        /** Credits received bytes, starting the interval's clock at the first. */
        fun received(count: Int) {
            synchronized(this@DownloadRate) {
                if (!begun) {
                    begun = true
                    // Only the first concurrent receiver starts the clock, so overlapping time
                    // counts once.
                    if (receiving++ == 0) since = now()
                }
                bytes += count
            }
        }

        /** Ends this download's receiving time; safe to call more than once. */
        fun ended() {
            synchronized(this@DownloadRate) {
                if (begun) {
                    begun = false
                    // Only the last receiver to end adds the shared stretch.
                    if (--receiving == 0) busyNanos += now() - since
                }
            }
        }
    }
}
