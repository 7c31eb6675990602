package ai.tornenix.player.sensing

import ai.tornenix.shell.Sensors
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.os.SystemClock
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import tornenix.protocol.PlayerApiHostPresence
import tornenix.protocol.PlayerApiHostPresenceSource
import tornenix.protocol.PlayerApiHostPresenceTrack
import tornenix.protocol.PlayerApiHostSensingSource
import tornenix.protocol.PlayerApiHostSensingSourceMeasure
import tornenix.protocol.PlayerApiHostSensingSourceState

/**
 * Camera-based sensing. The camera is open while a sensing mode is set, the
 * display is on, the player is shown and the camera permission is held; its
 * frames run through the presence pipeline, and presence and the source's
 * state are reported to the listeners.
 *
 * Every change goes through [update], which re-derives whether the camera
 * should be open from the whole state.
 */
class CameraSensors(
    private val camera: CameraSource,
    private val permission: CameraPermission,
    private val pipelines: (attention: Boolean) -> SensingPipeline,
    private val log: (String) -> Unit,
    private val clock: () -> Long = SystemClock::elapsedRealtime,
    ticks: Boolean = true,
) : Sensors {
    private val ticker: ScheduledExecutorService? = if (ticks) {
        // A daemon thread, so the ticker never keeps the process alive on its own.
        Executors.newSingleThreadScheduledExecutor { Thread(it, "tornenix-sensing").apply { isDaemon = true } }
    } else {
        null
    }
    private val presence = CopyOnWriteArrayList<(PlayerApiHostPresence) -> Unit>()
    private val change = CopyOnWriteArrayList<() -> Unit>()

    // Guarded by this object's lock: touched by callers, by the ticker and by
    // the camera's callbacks.
    private var mode: String? = null
    private var displayOn = true
    private var shown = false
    private var ask: (() -> Unit)? = null
    private var asked = false
    private var refused = false
    private var open = false

    // Bumped on every open and close; frames and errors from an older camera
    // session are dropped against it.
    private var generation = 0

    // The pipeline belongs to one camera session and is forgotten on close.
    // The inference lock lets one frame through the model at a time.
    private var pipeline: Pair<Int, SensingPipeline>? = null
    private val inference = Any()

    // Health of the open session, checked by [tick].
    private var firstFrame = false
    private var lastFrameAt = 0L
    private var openedAt = 0L
    private var lost: String? = null
    private var retryAt = 0L

    private var frames = 0
    private var frameNanos = 0L
    private var said: List<PlayerApiHostSensingSource> = emptyList()
    private var loggedAt = clock()

    init {
        // An exception escaping a fixed-delay task would cancel every later run, so each tick's
        // failure is swallowed. The first tick comes one second after construction.
        ticker?.scheduleWithFixedDelay({ runCatching(::tick) }, 1, 1, TimeUnit.SECONDS)
    }

    /**
     * For example, 3 frames taking 90,000,000 ns in all give 30.0 ms. With no frames this is 0.0
     * rather than a division by zero.
     */
    val meanFrameMs: Double
        get() = synchronized(this) { if (frames == 0) 0.0 else frameNanos / 1e6 / frames }

    override fun apply(mode: String?) = update {
        // Setting the same mode again changes nothing and reports nothing.
        if (mode == this.mode) return@update
        // Switching between two modes closes the camera, so that it reopens
        // with the pipeline the new mode wants.
        if (this.mode != null && mode != null) closeCamera()
        this.mode = mode
        if (mode == null) {
            // Stopping forgets the permission request and any failure.
            asked = false
            refused = false
            lost = null
        }
    }

    fun displayPower(on: Boolean) = update { displayOn = on }

    fun playerShown(shown: Boolean) = update { this.shown = shown }

    /** How the permission can be asked for on the screen. Null where there is
     * nobody to ask. */
    fun askWith(ask: (() -> Unit)?) = update {
        this.ask = ask
        // Dropping the asker also resets the request, so a later asker can ask again.
        if (ask == null) asked = false
    }

    /**
     * Called once the permission request has been answered: a refusal is
     * remembered until the permission is held or sensing stops.
     */
    fun permissionAnswered() = update { refused = !permission.held() }

    override fun onPresence(listener: (PlayerApiHostPresence) -> Unit) {
        presence.add(listener)
    }

    override fun onChange(listener: () -> Unit) {
        change.add(listener)
    }

    override fun sources(): List<PlayerApiHostSensingSource> = synchronized(this) { sourcesNow() }

    fun close() {
        ticker?.shutdownNow()
        // The ticker stops first. Clearing the mode then closes the camera through [reconcile] and
        // reports the source as stopped.
        update { mode = null }
    }

    // Only the things that become true with time: timeouts, retries and the
    // per-minute frame log.
    fun tick() = update {
        val now = clock()
        when {
            // Only the first matching case applies per tick. A loss sets retryAt, and clearing
            // lost lets [reconcile] reopen the camera. For example, a loss at 100,000 ms retries
            // at 110,000 ms.
            open && !firstFrame && now - openedAt > OPEN_MS -> lose("the camera sent no frame")
            // A camera that stopped sending frames is still marked open.
            open && firstFrame && now - lastFrameAt > STALL_MS -> lose("the camera stopped sending frames")
            lost != null && now >= retryAt -> lost = null
        }
        if (now - loggedAt >= 60_000) {
            val n = frames
            // The mean is read before the counters are reset for the next minute.
            if (n > 0) log("sensing: $n frames in the last minute, ${meanFrameMs.toInt()} ms a frame")
            frames = 0
            frameNanos = 0
            loggedAt = now
        }
    }

    /** Applies one change and reconciles the camera under the lock, then runs
     * any permission request outside it, and tells the listeners when the
     * reported sources changed. */
    private inline fun update(edit: () -> Unit) {
        var ask: (() -> Unit)? = null
        val now = synchronized(this) {
            edit()
            ask = reconcile()
            sourcesNow()
        }
        // The request runs after the lock is released, so it is never made while this object's
        // lock is held.
        ask?.invoke()
        // Comparing and storing under the lock reports each distinct state once, even when updates
        // race.
        val changed = synchronized(this) {
            (now != said).also { said = now }
        }
        if (changed) {
            // [sourcesNow] always returns exactly one source.
            val source = now.single()
            log("sensing: camera ${source.state.name.lowercase()}${source.problem?.let { " ($it)" } ?: ""}")
            change.forEach { runCatching(it) }
        }
    }

    /** Whether the camera ought to be open; returns the permission request to
     * run, if one is due. */
    private fun reconcile(): (() -> Unit)? {
        val watched = mode != null && displayOn && shown && lost == null
        if (!watched) {
            closeCamera()
            return null
        }
        if (!permission.held() && !permission.grantAsOwner()) {
            closeCamera()
            // Asked at most once, and not again after a refusal.
            if (refused || asked) return null
            val ask = ask ?: return null
            asked = true
            return ask
        }
        // Holding the permission clears any earlier refusal.
        refused = false
        if (!open) openCamera()
        return null
    }

    private fun openCamera() {
        // The open flag and generation are set before start, so a frame delivered during start
        // already matches this session.
        open = true
        firstFrame = false
        openedAt = clock()
        val current = ++generation
        // The mode is read once per session: a mode change closes the camera.
        val attention = mode == "attention"
        camera.start(
            frame = { frame -> onFrame(current, attention, frame) },
            lost = { why -> update { if (current == generation && open) lose(why) } },
        )
    }

    private fun closeCamera() {
        // Closing twice is a no-op, which lets [reconcile] call this on every update.
        if (!open) return
        open = false
        // Bumped before stopping, so frames still in flight are dropped.
        generation++
        pipeline = null
        // A failed stop is only logged, and the session still counts as closed.
        runCatching { camera.stop() }.onFailure { log("sensing: the camera did not close cleanly: ${it.message}") }
    }

    private fun lose(why: String) {
        closeCamera()
        lost = why
        retryAt = clock() + RETRY_MS
    }

    private fun onFrame(gen: Int, attention: Boolean, frame: Bitmap) {
        val first: Boolean
        synchronized(this) {
            // A frame from an older session is dropped.
            if (gen != generation) return
            lastFrameAt = clock()
            first = !firstFrame
            firstFrame = true
        }
        // The first frame moves the source to running.
        if (first) update {}
        val snapshot = try {
            // A pipeline from an older session is not reused, and one built
            // for a session that has since closed is not kept.
            synchronized(inference) {
                // The locks are always taken in the order inference, then this object, and never
                // the other way round.
                val p = synchronized(this) { pipeline?.takeIf { it.first == gen }?.second }
                    ?: pipelines(attention).also { synchronized(this) { if (gen == generation) pipeline = gen to it } }
                val started = System.nanoTime()
                // The timestamp is in seconds: 12,345 ms of the clock gives 12.345.
                p.process(frame, clock().toDouble() / 1000.0).also {
                    // Counted for the per-minute log.
                    synchronized(this) { frames++; frameNanos += System.nanoTime() - started }
                }
            }
        } catch (fault: Throwable) {
            // Errors of the virtual machine are rethrown. Any other failure closes this session
            // and schedules a retry.
            if (fault is VirtualMachineError) throw fault
            update {
                if (gen == generation) lose("the pipeline failed: ${fault.message ?: fault.javaClass.simpleName}")
            }
            return
        }
        // The session may have closed while the model ran, so the result is only reported if it is
        // still current.
        val current = synchronized(this) { gen == generation }
        if (!current) return
        if (countEachFrame) {
            log(
                "sensing check: ${snapshot.people} people, ${snapshot.faces} faces, " +
                    "${snapshot.inView.size} in view; frame ${frame.width}x${frame.height}; " +
                    "people ${snapshot.personBoxes.boxes()}; faces ${snapshot.faceBoxes.boxes()}",
            )
        }
        val event = PlayerApiHostPresence(
            source = PlayerApiHostPresenceSource(id = ID, kind = KIND),
            at = Instant.now().toString(),
            tracks = snapshot.inView.map { PlayerApiHostPresenceTrack(it.id, looking = it.looking) },
        )
        // A failing listener does not stop the others from hearing the event.
        presence.forEach { runCatching { it(event) } }
    }

    /**
     * This flag is read on every frame without the lock.
     */
    @Volatile var countEachFrame = false

    /**
     * For example, a box of 10.6, 20.2, 110.9, 220.0 with score 0.876 prints as "10,20,110,220
     * 0.88". Locale.ROOT keeps the decimal point a dot.
     */
    private fun List<Box>.boxes() = if (isEmpty()) "none" else joinToString(" | ") {
        "%d,%d,%d,%d %.2f".format(Locale.ROOT, it.x1.toInt(), it.y1.toInt(), it.x2.toInt(), it.y2.toInt(), it.score)
    }

    /** The reported state of the camera source, with the reason when it is
     * not running. */
    private fun sourcesNow(): List<PlayerApiHostSensingSource> {
        val measures = if (mode == "attention") {
            listOf(PlayerApiHostSensingSourceMeasure.Presence, PlayerApiHostSensingSourceMeasure.Attention)
        } else {
            listOf(PlayerApiHostSensingSourceMeasure.Presence)
        }
        // The order sets precedence: a stopped mode, display or player is reported before a
        // failure or a refusal.
        val (state, problem) = when {
            mode == null -> PlayerApiHostSensingSourceState.Stopped to null
            !displayOn -> PlayerApiHostSensingSourceState.Stopped to "the display is off"
            !shown -> PlayerApiHostSensingSourceState.Stopped to "the player is not on the screen"
            lost != null -> PlayerApiHostSensingSourceState.Failed to lost
            refused -> PlayerApiHostSensingSourceState.Failed to "the camera permission was refused on the screen"
            // At this point nothing blocks opening except a permission that is not held.
            !open -> PlayerApiHostSensingSourceState.Stopped to
                if (ask != null) "waiting for the camera permission, asked on the screen" else
                    "waiting for the camera permission"
            !firstFrame -> PlayerApiHostSensingSourceState.Stopped to "the camera is opening"
            else -> PlayerApiHostSensingSourceState.Running to null
        }
        return listOf(PlayerApiHostSensingSource(id = ID, kind = KIND, measures = measures, state = state, problem = problem))
    }

    companion object {
        const val ID = "camera:0"
        const val KIND = "camera"

        // How long the camera may take to send its first frame, how long it
        // may go between frames, and how long a failure waits for a retry.
        const val OPEN_MS = 15_000L
        const val STALL_MS = 5_000L
        const val RETRY_MS = 10_000L

        /**
         * Whether this box has any camera, built in or external.
         */
        fun boxHasCamera(context: Context): Boolean =
            with(context.packageManager) {
                hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ||
                    hasSystemFeature(PackageManager.FEATURE_CAMERA_EXTERNAL)
            }

        /**
         * Whether this build's manifest requests the camera permission.
         */
        fun buildAsksForCamera(context: Context): Boolean =
            runCatching {
                // A missing package or a null permission list both count as not asking.
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
                    .requestedPermissions
            }
                .getOrNull()?.contains(Manifest.permission.CAMERA) == true

        /**
         * Builds a pipeline for each camera session; the face detector is
         * only added when attention is wanted.
         */
        fun pipelines(assets: AssetManager): (Boolean) -> SensingPipeline {
            // Each model is loaded on first use and shared by every pipeline
            // built afterwards.
            val people = lazy { LiteRtModel(SensingModels.load(assets, SensingModels.PEOPLE)) }
            val faces = lazy { LiteRtModel(SensingModels.load(assets, SensingModels.FACES)) }
            // The face model is only loaded once a pipeline with attention is built.
            return { attention -> SensingPipeline(PersonDetector(people.value), if (attention) FaceDetector(faces.value) else null) }
        }
    }
}
