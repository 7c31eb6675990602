/*
 * Closes old if present; with null it succeeds with null, and an exception from close returns as a
 * failed Result.
 */
package ai.tornenix.shell

import io.nats.client.Connection
import kotlinx.coroutines.CoroutineScope

internal class LeaveDeviceClose(
    private val old: Connection?,
) : suspend (CoroutineScope) -> Result<Unit?> {
    override suspend operator fun invoke(scope: CoroutineScope): Result<Unit?> =
        runCatching { old?.close() }
}
