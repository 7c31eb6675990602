/*
 * Checks that ErrorOutbox keeps each error once, even in a new instance on the same directory, and
 * holds it until a send succeeds. It also checks that the outbox caps what it keeps by an hourly
 * rate and a total count, and counts what it turns away as dropped. Every outbox here shares one
 * temporary directory and reads the mutable clock field, so moving clock moves them all.
 */
package ai.tornenix.shell

import java.nio.file.Files as NioFiles
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

class ErrorOutboxTest {
    private val dir = NioFiles.createTempDirectory("outbox").toFile()
    private var clock = 1_700_000_000_000L
    /**
     * Each call builds a new ErrorOutbox over the same directory, so a second call stands for a
     * restart; the clock lambda reads the field on each call, not once.
     */
    private fun outbox() = ErrorOutbox(dir, { mapOf("shell" to "test") }, {}, { clock })
    private fun envelope(message: String) = ErrorEnvelopes.of(IllegalStateException(message), "test", "1.0", clock)
    private fun tags(envelope: String) = ErrorEnvelopes.read(envelope).second["tags"] as JsonObject

    @Test
    fun keepsOnceAcrossRestartsAndFlushes() = runBlocking {
        // Both envelopes carry the same message and the same clock value, so the replacing outbox
        // reports the second as SAME.
        val (first, repeat) = List(2) { envelope("a") }
        assertEquals(ErrorOutbox.Kept.KEPT, outbox().add(first))
        val again = outbox()
        assertEquals(ErrorOutbox.Kept.SAME, again.add(repeat))
        assertEquals(JsonPrimitive("test"), tags(again.pending.single())["shell"])

        val sent = mutableListOf<String>()
        // A sender that throws leaves the event pending; the next flush with a working sender
        // empties it.
        again.flush { throw java.io.IOException("offline") }
        assertEquals(1, again.pending.size)
        again.flush { sent += it }
        assertEquals(1, sent.size)
        assertEquals(0, again.pending.size)
    }

    @Test
    fun boundsByRateAndCountAndReportsDrops() = runBlocking {
        val outbox = outbox()
        repeat(ErrorOutbox.PER_HOUR) { assertEquals(ErrorOutbox.Kept.KEPT, outbox.add(envelope("e$it"))) }
        assertEquals(ErrorOutbox.Kept.DROPPED, outbox.add(envelope("over the rate")))
        // An hour later the rate allows more. Then MAX_EVENTS - PER_HOUR + 1 adds reach one past
        // MAX_EVENTS, so one more is dropped, and with the earlier over-rate one the count is 2.
        clock += 3_600_000L
        repeat(ErrorOutbox.MAX_EVENTS - ErrorOutbox.PER_HOUR + 1) { outbox.add(envelope("f$it")) }
        assertEquals(ErrorOutbox.MAX_EVENTS, outbox.pending.size)
        assertEquals(2L, outbox.dropped)

        val sent = mutableListOf<String>()
        outbox.flush { sent += it }
        // The drop count travels as a string tag on the first envelope sent only, and flushing
        // resets it to 0.
        assertEquals(JsonPrimitive("2"), tags(sent.first())["dropped"])
        assertEquals(null, tags(sent[1])["dropped"])
        assertEquals(0L, outbox.dropped)
    }
}
