package ai.tornenix.shell

import java.time.Duration
import java.util.concurrent.CompletableFuture

/** Drains the pairing connection, with any failure captured in the result. */
class ShellPairingDrain(private val session: PairingSession) {
    /**
     * Drains the session, with a five-second timeout.
     */
    suspend fun run(): Result<CompletableFuture<Boolean>> = runCatching { session.nc.drain(Duration.ofSeconds(5)) }
}
