package ai.tornenix.shell

import io.nats.client.Connection
import java.time.Duration
import java.util.concurrent.CompletableFuture

/**
 * Drains the old connection, allowing five seconds, and returns the outcome as a `Result`
 * instead of throwing.
 */
internal fun drainOld(old: Connection): Result<CompletableFuture<Boolean>> = runCatching { old.drain(Duration.ofSeconds(5)) }
