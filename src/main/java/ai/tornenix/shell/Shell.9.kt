package ai.tornenix.shell

import io.nats.client.Message
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.decodeFromString
import tornenix.protocol.PlayReceipt
import tornenix.protocol.ProtocolJson
import tornenix.protocol.ShellPage
import tornenix.protocol.ShellPageAppliedReport
import tornenix.protocol.ShellPageReceipt

class Shell(
    private val scope: CoroutineScope,
    val platform: Platform,
) {

    private val pageReadyWaiters = mutableListOf<CompletableDeferred<Unit>>()
    private val pageAnswers = HashMap<Long, CompletableDeferred<ShellPageAppliedReport>>()

    /** Forward a play receipt to the page once it is ready; receipts that fail to decode are dropped. */
    fun onReceipt(m: Message) {
        val s = runCatching {
            ProtocolJson.deviceRead.decodeFromString<PlayReceipt>(String(m.data, Charsets.UTF_8))
        }.getOrNull()
        // Receipts that arrive before the page is ready are discarded, not queued.
        if (s != null && pageReady) {
            platform.page.post(ShellPageReceipt(s))
        }
    }

    private var pageIds: Long = 0
    private var pageReady: Boolean = false

    /** Wait until the page is ready, or until [timeoutMs] passes; null on timeout. */
    private suspend fun pageIsReady(timeoutMs: Long): Unit? = if (pageReady) Unit else withTimeoutOrNull(timeoutMs) {
        CompletableDeferred<Unit>().also { pageReadyWaiters.add(it) }.await()
    }

    /** Post a [ShellPage] request tagged with the next request id and await its applied-report; null on timeout. */
    private suspend fun askPage(timeoutMs: Long, request: (Long) -> ShellPage): ShellPageAppliedReport? {
        // Pre-increment, so the first request id is 1.
        val id = ++pageIds
        // The waiter is registered before posting, so a reply that comes back at once already has
        // an entry to complete.
        val ack = CompletableDeferred<ShellPageAppliedReport>().also { pageAnswers[id] = it }
        platform.page.post(request(id))
        // The finally removes the entry on success, timeout and cancellation alike, so the map
        // holds only requests still awaited.
        return try { withTimeoutOrNull(timeoutMs) { ack.await() } } finally { pageAnswers.remove(id) }
    }

}
