/*
 * Drives ScreenPinStore with a settable clock and a backing file, checking the attempts left after
 * each wrong answer, the lock on the fifth, and that a new store on the same file carries the lock
 * count over.
 */
package ai.tornenix.shell

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import tornenix.protocol.DeviceStateScreenPin

/** The settings menu's PIN guessing rule: five wrong answers lock it, each lock twice as long, kept across a restart. */
class ScreenPinStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun wrongAnswersLockForDoublingTimesUntilARightOne() {
        var now = 0L
        val file = tmp.newFile()
        val pin = DeviceStateScreenPin("pbkdf2-sha256", "AAAAAAAAAAAAAAAAAAAAAA", 100_000, "A".repeat(43))
        val store = ScreenPinStore(file) { now }.apply { keep(pin) }
        repeat(4) { assertEquals(PinAnswer.Wrong(4 - it), store.record(pin, false)) }
        // The value is when the lock ends: 60_000 from a clock of 0.
        assertEquals(PinAnswer.Wrong(0, 60_000), store.record(pin, false))
        // Locked: nothing is checked, and even a right answer counts for nothing.
        assertNull(store.toCheck())
        assertEquals(PinAnswer.Wrong(0, 60_000), store.record(pin, true))

        now = 60_000
        val again = ScreenPinStore(file) { now }
        repeat(4) { again.record(pin, false) }
        // The second lock starts at 60_000 and ends at 180_000, so it lasts 120_000, twice the
        // first.
        assertEquals(PinAnswer.Wrong(0, 180_000), again.record(pin, false))
        now = 180_000
        assertEquals(PinAnswer.Right, again.record(pin, true))
        // A right answer after the lock resets the attempts to five.
        assertEquals(5, again.attemptsLeft)
    }
}
