/*
 * Throttles advert log lines twice. The last-heard map limits them per address and frame kind, and
 * a RateGate caps the total. Both are clocked by the adverts' own times, which are fed into now.
 */
package ai.tornenix.player.ble

import ai.tornenix.player.RateGate
import ai.tornenix.shell.Advert
import ai.tornenix.shell.BeaconFrames

/**
 * A log line for a device's frame kind the first time it is heard in a [PERIOD_MS], at most
 * [LINES] lines in a period in all. The advert's own time is the clock.
 */
class HeardLog {
    private var now = 0L
    /**
     * The gate's clock reads now, so line must set now before it calls take.
     */
    private val gate = RateGate(LINES, PERIOD_MS) { now }
    private val last = HashMap<String, Long>()

    fun line(advert: Advert): String? {
        now = advert.atMs
        val frame = BeaconFrames.read(advert)
        // Adverts with no readable frame share the single key suffix "other" for their address.
        val key = advert.address + "|" + (frame?.first ?: "other")
        val before = last[key]
        // A repeat inside the period returns before the gate is asked, so repeats use none of the
        // shared budget.
        if (before != null && now - before < PERIOD_MS) return null
        last[key] = now
        // Devices not heard for a period are forgotten, so the map stays as large as what is near.
        if (last.size > LINES) last.values.removeAll { now - it >= PERIOD_MS }
        // The key is recorded before the gate decides, so a line the gate suppresses is not
        // offered again for that key until its period ends.
        if (gate.take() != null) return null
        return "bluetooth: heard ${advert.address} ${frame?.first ?: "advert"}${frame?.second?.let { " $it" } ?: ""} at ${advert.rssi} dBm"
    }

    private companion object {
        const val PERIOD_MS = 60_000L
        const val LINES = 30
    }
}
