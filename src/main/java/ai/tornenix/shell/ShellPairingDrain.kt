package ai.tornenix.shell

import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.jvm.internal.Ref

/** Drains the pairing connection, with any failure captured in the result. */
class ShellPairingDrain(private val session: Ref.ObjectRef<PairingSession>) {
    /**
     * Drains whatever session the ref holds now, with a five-second timeout.
     */
    suspend fun run(): Result<CompletableFuture<Boolean>> = runCatching { session.element.nc.drain(Duration.ofSeconds(5)) }
}
