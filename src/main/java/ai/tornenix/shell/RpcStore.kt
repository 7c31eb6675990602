package ai.tornenix.shell

import java.io.File
import java.time.Instant
import kotlinx.serialization.Serializable
import tornenix.protocol.DeviceJobEvent
import tornenix.protocol.DeviceJobEventError
import tornenix.protocol.DeviceJobEventErrorCode
import tornenix.protocol.DeviceJobEventState
import tornenix.protocol.ProtocolJson

// Keeps the answers sent for requests and the events of started jobs in a file,
// for one device. A job still `Running` when the file is loaded is reported as
// a terminal failure instead of being forgotten.
//
// The two maps are bounded by age once they grow past a minimum size.

class RpcStore(
    private val file: File,
    private val deviceId: String,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val answers = LinkedHashMap<String, Answer>()
    private val jobs = LinkedHashMap<String, Job>()
    private val interruptedEvents = mutableListOf<DeviceJobEvent>()

    /**
     * Terminal events reported because the shell restarted while the job ran.
     */
    val interrupted: MutableList<DeviceJobEvent> get() = interruptedEvents

    init {
        val saved = runCatching {
            ProtocolJson.json.decodeFromString(Saved.serializer(), file.readText())
        }.getOrNull()
        // A missing or unreadable file, or one saved for another device, starts the store empty;
        // the next save overwrites it.
        if (saved != null && saved.deviceId == deviceId) {
            answers.putAll(saved.answers)
            for ((id, job) in saved.jobs) {
                if (job.event.state == DeviceJobEventState.Running) {
                    val at = Instant.ofEpochMilli(now()).toString()
                    val gone = job.event.copy(
                        state = DeviceJobEventState.Failed,
                        at = at,
                        result = null,
                        error = DeviceJobEventError(
                            code = DeviceJobEventErrorCode.Interrupted,
                            message = "The device restarted while the job ran.",
                        ),
                    )
                    jobs[id] = Job(gone, job.at)
                    interruptedEvents += gone
                } else {
                    jobs[id] = job
                }
            }
            // Writes the Failed state back, so the next load doesn't report the same jobs as
            // interrupted again.
            if (interruptedEvents.isNotEmpty()) save()
        }
    }

    /** The body stored for this request. */
    fun answer(id: String): String? = answers[id]?.body

    /** The latest event stored for this job. */
    fun job(jobId: String): DeviceJobEvent? = jobs[jobId]?.event

    /** A job already running for this method. */
    fun running(method: String): DeviceJobEvent? = jobs.values
        .firstOrNull { it.event.method == method && it.event.state == DeviceJobEventState.Running }
        ?.event

    fun putAnswer(id: String, body: String) {
        answers[id] = Answer(body, now())
        save()
    }

    fun putJob(event: DeviceJobEvent) {
        // Keeps the time the job was first stored, so later updates don't reset its age for
        // pruning; a job stored at 1000 and updated at 5000 keeps at = 1000.
        val started = jobs[event.jobId]?.at ?: now()
        jobs[event.jobId] = Job(event, started)
        save()
    }

    /** Forgets everything and deletes the file. */
    fun clear() {
        answers.clear()
        jobs.clear()
        interruptedEvents.clear()
        // The next put writes a new file with only the new entry.
        file.delete()
    }

    // Keeps the newest KEEP_AT_LEAST entries; beyond those, drops any older than KEEP_MS.
    private fun <V> prune(map: LinkedHashMap<String, V>, at: (V) -> Long) {
        // Maps of up to KEEP_AT_LEAST entries are never pruned, however old.
        if (map.size <= KEEP_AT_LEAST) return
        // With KEEP_MS = 86_400_000, anything stamped more than one day before now is old.
        val cutoff = now() - KEEP_MS
        map.entries
            .sortedByDescending { at(it.value) }
            .drop(KEEP_AT_LEAST)
            .forEach { if (at(it.value) < cutoff) map.remove(it.key) }
    }

    /**
     * Prunes before writing, so dropped entries never reach the file.
     */
    private fun save() {
        prune(answers) { it.at }
        prune(jobs) { it.at }
        Files.replace(
            file,
            ProtocolJson.json.encodeToString(Saved.serializer(), Saved(deviceId, answers, jobs)),
        )
    }

    @Serializable
    private data class Answer(val body: String, val at: Long)

    @Serializable
    private data class Job(val event: DeviceJobEvent, val at: Long)

    @Serializable
    private data class Saved(
        val deviceId: String,
        val answers: Map<String, Answer> = emptyMap(),
        val jobs: Map<String, Job> = emptyMap(),
    )

    companion object {
        const val KEEP_AT_LEAST = 1_000
        /**
         * 24 hours in milliseconds: 86_400_000.
         */
        const val KEEP_MS = 24 * 3_600_000L
    }
}
