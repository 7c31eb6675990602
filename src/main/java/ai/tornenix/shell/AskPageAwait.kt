package ai.tornenix.shell

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import tornenix.protocol.ShellPageAppliedReport

// Suspends until the page's applied report arrives, then hands it back.
internal class AskPageAwait(
    private val answer: CompletableDeferred<ShellPageAppliedReport?>,
) : suspend (CoroutineScope) -> ShellPageAppliedReport? {
    /**
     * Waits with no timeout; cancelling the caller ends the wait, and an exceptionally completed
     * deferred rethrows here.
     */
    override suspend operator fun invoke(scope: CoroutineScope): ShellPageAppliedReport? = answer.await()
}
