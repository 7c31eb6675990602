package ai.tornenix.shell

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonObject

/** Waits until the player's answer arrives. */
class ShellPlayerReply(private val answer: CompletableDeferred<JsonObject>) {
    /**
     * Suspends until the deferred completes, and rethrows if it completed exceptionally.
     */
    suspend fun run(): JsonObject = answer.await()
}
