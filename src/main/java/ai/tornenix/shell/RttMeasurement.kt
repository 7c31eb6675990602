package ai.tornenix.shell

import io.nats.client.Connection
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runInterruptible

/**
 * Measures the round-trip time over [conn]; null when the measurement fails.
 */
internal class RttMeasurement(
    private val conn: Connection,
) : suspend (CoroutineScope) -> Duration? {
    override suspend fun invoke(scope: CoroutineScope): Duration? =
        runInterruptible {
            runCatching { conn.RTT() }.getOrNull()
        }
}
