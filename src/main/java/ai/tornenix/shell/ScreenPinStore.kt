package ai.tornenix.shell

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import tornenix.protocol.DeviceStateScreenPin

/**
 * The screen PIN verifier and the count of wrong answers, kept in [file].
 *
 * Five wrong answers lock the screen for a minute; each further lock lasts twice as long as the one before, up to an
 * hour. The counts are kept together with the verifier, so that forgetting the PIN forgets the guessing too.
 */
class ScreenPinStore(
    private val file: File,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * A missing or unreadable file starts with no PIN and no counts.
     */
    private var kept: Kept = try {
        json.decodeFromString(Kept.serializer(), file.readText())
    } catch (_: Throwable) {
        Kept()
    }

    /** Whether there is a PIN to check against. */
    val set: Boolean get() = kept.verifier != null

    /** Until when answers are refused, or null when the screen is not locked. */
    val lockedUntil: Long? get() = kept.lockedUntil?.takeIf { it > now() }

    /** Answers left before the screen locks again. */
    val attemptsLeft: Int get() = ATTEMPTS - kept.failures

    /** Keep [verifier] as the PIN to check against, leaving the counts as they are. */
    fun keep(verifier: DeviceStateScreenPin) {
        if (verifier == kept.verifier) return
        kept = kept.copy(verifier = verifier)
        save()
    }

    /** Try the digits against the kept PIN and record the answer. */
    fun check(digits: String): PinAnswer {
        val expected = toCheck()
        return record(expected, expected != null && ScreenPins.matches(digits, expected))
    }

    /** The PIN to compare against, when the screen will listen to a guess now. */
    fun toCheck(): DeviceStateScreenPin? {
        if (lockedUntil != null) return null
        return kept.verifier
    }

    /** Write down what was answered. [right] must have been measured against [verifier]. */
    fun record(verifier: DeviceStateScreenPin?, right: Boolean): PinAnswer {
        // While locked, an answer changes no count, even a right one.
        lockedUntil?.let { return PinAnswer.Wrong(0, it) }
        // A right answer only counts if the PIN was not replaced since it was checked; otherwise
        // it is a failure.
        if (right && verifier != null && verifier == kept.verifier) {
            // A right answer clears the failures and the lock history too.
            kept = Kept(verifier = verifier)
            save()
            return PinAnswer.Right
        }
        val failures = kept.failures + 1
        if (failures < ATTEMPTS) {
            kept = kept.copy(failures = failures)
            save()
            return PinAnswer.Wrong(ATTEMPTS - failures)
        }
        // Capping the shift at 20 keeps the Long from overflowing however many locks pile up; the
        // hour cap then applies. Lockouts 0, 1 and 6 give 1, 2 and 60 (not 64) minutes.
        val wait = FIRST_LOCK_MS shl minOf(kept.lockouts, 20)
        val until = now() + minOf(LONGEST_LOCK_MS, wait)
        // Failures restart at zero, so five more answers are heard after the lock ends.
        kept = kept.copy(failures = 0, lockouts = kept.lockouts + 1, lockedUntil = until)
        save()
        return PinAnswer.Wrong(0, until)
    }

    /** Forget the PIN and the guess counts. */
    fun forget() {
        kept = Kept()
        file.delete()
    }

    private fun save() = Files.replace(file, json.encodeToString(Kept.serializer(), kept))

    @Serializable
    private data class Kept(
        val verifier: DeviceStateScreenPin? = null,
        val failures: Int = 0,
        val lockouts: Int = 0,
        /** Time, in the clock's millis, at which the lock ends. */
        val lockedUntil: Long? = null,
    )

    companion object {
        const val ATTEMPTS = 5
        private const val FIRST_LOCK_MS = 60_000L
        private const val LONGEST_LOCK_MS = 60L * 60_000L
        private val json = Json { ignoreUnknownKeys = true }
    }
}
