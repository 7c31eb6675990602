package ai.tornenix.shell

import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import tornenix.protocol.DeviceSettingsEvent
import tornenix.protocol.ProtocolJson

/**
 * Settings events kept in a file until they can be sent to the page.
 *
 * A missing or unreadable file starts an empty queue.
 */
class SettingsEventStore(
    private val file: File,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * Built once and reused for both reading the file and saving the whole queue.
     */
    private val serializer: KSerializer<List<DeviceSettingsEvent>> = ListSerializer(DeviceSettingsEvent.serializer())

    private var events: List<DeviceSettingsEvent> =
        try {
            // A missing file, a read error or bad JSON all land in the catch and start an empty
            // queue.
            ProtocolJson.json.decodeFromString(serializer, file.readText())
        } catch (_: Throwable) {
            emptyList()
        }

    /** A copy of what is waiting to be sent. */
    val pending: List<DeviceSettingsEvent> get() = events.toList()

    /**
     * Queue an event, built by [make] from a fresh id and the current time.
     *
     * Bounded to [MAX]; the newest are kept.
     */
    fun add(make: (id: String, at: String) -> DeviceSettingsEvent): DeviceSettingsEvent {
        val id = UUID.randomUUID().toString()
        val at = Instant.ofEpochMilli(now()).toString()
        val event = make(id, at)
        // Past MAX the oldest are dropped: with 200 queued, adding one drops the first and keeps
        // 200.
        events = (events + event).takeLast(MAX)
        save()
        return event
    }

    /**
     * Send what is waiting, oldest first, saving after each one is sent.
     *
     * Stops at the first failed send; that event and the rest stay queued.
     */
    suspend fun flush(send: suspend (DeviceSettingsEvent) -> Unit) {
        while (events.isNotEmpty()) {
            try {
                // The event stays at the head until send returns, so a failed send leaves it first
                // in line.
                send(events.first())
            } catch (c: CancellationException) {
                // Cancellation is rethrown rather than treated as a failed send; the event stays
                // queued.
                throw c
            } catch (_: Exception) {
                // left in place for the next flush
                return
            }
            events = events.drop(1)
            // Saving after each send means a later failure or restart does not resend events
            // already sent.
            save()
        }
    }

    /** Drop everything queued and delete the file. */
    fun forget() {
        events = emptyList()
        file.delete()
    }

    private fun save() {
        Files.replace(file, ProtocolJson.json.encodeToString(serializer, events))
    }

    companion object {
        const val MAX = 200
    }
}
