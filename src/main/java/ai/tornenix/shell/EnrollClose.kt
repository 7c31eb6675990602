/*
 * Closes conn when invoked; an exception from close comes back as a failed Result rather than
 * propagating.
 */
package ai.tornenix.shell

import io.nats.client.Connection
import kotlinx.coroutines.CoroutineScope

internal class EnrollClose(
    private val conn: Connection,
) : suspend (CoroutineScope) -> Result<Unit> {
    override suspend operator fun invoke(scope: CoroutineScope): Result<Unit> =
        runCatching { conn.close() }
}
