package ai.tornenix.player

import ai.tornenix.shell.Media
import ai.tornenix.shell.Timeline

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.TextureView
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

import java.io.File
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.math.abs

import kotlinx.serialization.builtins.ListSerializer

import tornenix.protocol.PlayerApiHostBox
import tornenix.protocol.PlayerApiHostMediaControlAction
import tornenix.protocol.PlayerApiHostMediaPrepare
import tornenix.protocol.PlayerApiHostMediaPrepareFit
import tornenix.protocol.PlayerApiHostMediaState
import tornenix.protocol.PlayerApiHostMediaStateError
import tornenix.protocol.PlayerApiHostMediaStateErrorCode
import tornenix.protocol.PlayerApiHostMediaStateState
import tornenix.protocol.PlayerApiHostTrack
import tornenix.protocol.PlayerApiHostTrackProperty
import tornenix.protocol.ProtocolJson

/**
 * The device's implementation of [Media]: each prepared video gets a
 * [TextureView] added under the [WebView], with an [ExoPlayer] decoding into it.
 * Where the page is transparent, the frames show.
 *
 * A video that cannot get a decoder of its own is queued behind a video already
 * held, on that video's player and surface, so it plays on gaplessly.
 *
 * All state is touched only on the main thread.
 */
class MediaLayer(
    context: Context,
    private val log: (String) -> Unit,
) : Media {

    private inner class Slot(
        val request: PlayerApiHostMediaPrepare,
        val view: TextureView,
        val player: ExoPlayer,
        val file: File,                  // kept so a refused video can be queued elsewhere
    ) {
        var prepared = false             // the first frame is up behind the page
        var shown = false
        var started = false              // Started reported — once
        var startedAt = 0.0              // the show point, for the track timeline
        // Where the video's clip sits in its player's queue: non-zero when it
        // is queued behind another video on the same player (see queue()).
        var index = 0
        var listener: Player.Listener? = null

        /** This slot as the stacking needs it; it fades when it has an opacity track. */
        fun layered() = Layered(
            view, request.z, request.box,
            fades = request.tracks.orEmpty().any { it.property == PlayerApiHostTrackProperty.Opacity })
    }

    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private var container: FrameLayout? = null
    private var web: WebView? = null
    private val slots = LinkedHashMap<String, Slot>()
    private val listeners = CopyOnWriteArrayList<(PlayerApiHostMediaState) -> Unit>()

    /** False while the attached WebView is off screen; playback then holds
     *  until it is back. */
    @Volatile
    override var onScreen: Boolean = true
        private set
    /** Players held back while off screen, played again once it is back. */
    private val waiting = LinkedHashSet<ExoPlayer>()
    private fun play(player: ExoPlayer) {
        // Off screen, the play is held in waiting until playerShown brings the page back.
        if (onScreen) player.play() else waiting.add(player)
    }

    private fun pause(player: ExoPlayer) {
        // Dropped from waiting so that a paused player is not resumed when the page comes back.
        waiting.remove(player)
        player.pause()
    }

    /** How many videos may be held at once. */
    override val layers = LAYERS

    /** The hardware decoders on this device, in wire names; probed once. */
    override val codecs: List<String> by lazy { hardwareCodecs() }

    override val animates = true

    companion object {
        const val LAYERS = 2

        /** Prepared-but-hidden surfaces are nearly, not fully, transparent. */
        const val PREPARED_ALPHA = 0.01f

        /** How long a show waits on the page's paint before applying anyway. */
        const val VISUAL_STATE_TIMEOUT_MS = 250L

        /** Raises the shown surfaces; a shown surface that does not fade also
         *  raises the staying surfaces at or above its z that share its box. */
        fun stack(c: FrameLayout, shown: List<Layered>, staying: List<Layered>) {
            // Bring a view to the front, then everything with a higher z back above it.
            fun front(view: View, z: Long) {
                c.bringChildToFront(view)
                // The children are copied to a list first, because bringChildToFront reorders them
                // during the loop. Raising the higher ones in their current order keeps their
                // order among themselves.
                for (v in (0 until c.childCount).map { c.getChildAt(it) }) {
                    // A child without a Long tag counts as z 0.
                    if ((v.tag as? Long ?: 0L) > z) c.bringChildToFront(v)
                }
            }
            for (out in shown) {
                // A surface already removed from the container is skipped.
                if (out.view.parent !== c) continue
                front(out.view, out.z)
                if (out.fades) continue
                for (under in staying) {
                    if (under.view === out.view || under.view.parent !== c) continue
                    // Only surfaces at or above the shown one's z are raised back over it; lower
                    // ones stay covered.
                    if (under.z < out.z) continue
                    if (sameBox(under.box, out.box)) front(under.view, under.z)
                }
            }
        }

        /**
         * Each edge may differ by up to 1, so x = 100 and x = 101 count as the same box.
         */
        fun sameBox(a: PlayerApiHostBox, b: PlayerApiHostBox) =
            abs(a.x - b.x) <= 1 && abs(a.y - b.y) <= 1
                && abs(a.w - b.w) <= 1 && abs(a.h - b.h) <= 1

        fun tracksOf(json: String): List<PlayerApiHostTrack> =
            ProtocolJson.json.decodeFromString(ListSerializer(PlayerApiHostTrack.serializer()), json)

        /** Scales the surface's content so the video sits in the view by [fit]. */
        fun fit(
            view: TextureView,
            size: VideoSize,
            fit: PlayerApiHostMediaPrepareFit?,
        ) {
            // A zero size would divide by zero. Before layout the view's size is 0, so the
            // transform waits for the next size change.
            if (size.width == 0 || size.height == 0 || view.width == 0 || view.height == 0) return

            // The pixel ratio widens anamorphic video: 1440×1080 at 4/3 gives 1920/1080 ≈ 1.78.
            val aspect = size.width * size.pixelWidthHeightRatio / size.height
            val boxAspect = view.width.toFloat() / view.height
            val (sx, sy) = fitScale(aspect, boxAspect, fit)
            val m = Matrix()
            // Scaling about the centre splits any bars evenly on both sides.
            m.setScale(sx, sy, view.width / 2f, view.height / 2f)
            view.setTransform(m)
        }

        /** The x and y scale for a video of aspect [video] in a box of aspect
         *  [box]; a missing fit is Contain. */
        fun fitScale(video: Float, box: Float, fit: PlayerApiHostMediaPrepareFit?): Pair<Float, Float> =
            when (fit ?: PlayerApiHostMediaPrepareFit.Contain) {
                // TextureView stretches the frame to the view, so Stretch needs no correction.
                PlayerApiHostMediaPrepareFit.Stretch -> 1f to 1f
                PlayerApiHostMediaPrepareFit.Contain ->
                    if (video > box) 1f to box / video else video / box to 1f
                PlayerApiHostMediaPrepareFit.Cover ->
                    if (video > box) video / box to 1f else 1f to box / video
            }

        fun codeOf(e: PlaybackException): PlayerApiHostMediaStateErrorCode =
            when (e.errorCode) {
                // parsing: malformed or unsupported container/manifest
                PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
                PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
                PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED -> PlayerApiHostMediaStateErrorCode.Unsupported
                // decoder init, query, decoding, resources reclaimed
                PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
                PlaybackException.ERROR_CODE_DECODING_FAILED,
                PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED -> PlayerApiHostMediaStateErrorCode.Decoder
                // format beyond capabilities, or unsupported
                PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
                PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> PlayerApiHostMediaStateErrorCode.Unsupported
                else -> PlayerApiHostMediaStateErrorCode.Source
            }

        /** The hardware video decoders, in wire names and a stable order; empty
         *  when the codec list can't be read. */
        fun hardwareCodecs(): List<String> = runCatching {
            // Only these four MIME types are reported; any other decoder is dropped.
            val names = mapOf(
                "video/avc" to "h264",
                "video/hevc" to "hevc",
                "video/x-vnd.on2.vp9" to "vp9",
                "video/av01" to "av1",
            )
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                .filter { !it.isEncoder && hardware(it) }
                .flatMap { info -> info.supportedTypes.mapNotNull { names[it.lowercase(Locale.ROOT)] } }
                .distinct()
                .sortedBy { listOf("h264", "hevc", "vp9", "av1").indexOf(it) }
        }.getOrDefault(emptyList())

        /** Before API 29, software codecs are told apart by their names. */
        private fun hardware(info: MediaCodecInfo): Boolean {
            // isHardwareAccelerated is only available from API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return info.isHardwareAccelerated
            val name = info.name.lowercase(Locale.ROOT)
            return !name.startsWith("omx.google.") && !name.startsWith("c2.android.") && !name.contains(".sw.")
        }
    }

    /** A surface with what stacking needs to know of it. */
    data class Layered(
        val view: View,
        val z: Long,
        val box: PlayerApiHostBox,
        val fades: Boolean = false,
    )

    /**
     * Poses the surface [tMs] into its track timeline. Box values are CSS px;
     * translationX/Y take px, so they are scaled by density.
     */
    private fun place(s: Slot, tMs: Double) {
        /**
         * For example a box x of 100 CSS px at density 2.75 becomes 275 px.
         */
        val density = s.view.resources.displayMetrics.density
        val at = Timeline.placement(s.request.box, s.request.tracks, tMs)
        s.view.translationX = (at.x * density).toFloat()
        s.view.translationY = (at.y * density).toFloat()
        s.view.scaleX = at.scaleX.toFloat()
        s.view.scaleY = at.scaleY.toFloat()
        s.view.rotation = at.rotation.toFloat()
        /**
         * Opacity from the timeline is clamped to the 0..1 that View.alpha accepts.
         */
        s.view.alpha = at.opacity.toFloat().coerceIn(0f, 1f)
    }

    /**
     * True when a queued slot and its host both name this player.
     */
    private fun sharesPlayer(s: Slot) = slots.values.any { it !== s && it.player === s.player }

    /** The fit of the video now current on [player], else [prepared]'s. */
    private fun fitAt(player: Player, prepared: PlayerApiHostMediaPrepare): PlayerApiHostMediaPrepareFit? =
        (slots.values.firstOrNull {
            it.player === player && it.index == player.currentMediaItemIndex
        }?.request ?: prepared).fit

    /**
     * Mount the layer under the page. The web must be transparent over it.
     */
    fun attach(container: FrameLayout, web: WebView, shown: Boolean) {
        this.container = container
        this.web = web
        onScreen = shown
        // Black shows through wherever the page is transparent and no surface lies behind it.
        container.setBackgroundColor(Color.BLACK)
    }

    fun detach() {
        clearNow()
        container = null
        web = null
    }

    /**
     * The attached WebView went on screen (`true`) or off it. Off screen, every
     * playing player pauses and waits; back on screen, they play again. A
     * WebView that is not the attached one is ignored.
     */
    fun playerShown(page: WebView?, shown: Boolean) {
        // Posted so that onScreen and waiting change only on the main thread.
        main.post {
            if (page !== web) return@post
            onScreen = shown
            if (shown) {
                for (player in waiting) player.play()
                waiting.clear()
            } else {
                // playWhenReady, not isPlaying, so a player that is buffering with intent to play
                // also waits. distinct() because queued slots share a player.
                val playing = slots.values.map { it.player }.distinct().filter { it.playWhenReady }
                for (player in playing) {
                    waiting.add(player)
                    player.pause()
                }
            }
        }
    }

    override fun onState(listener: (PlayerApiHostMediaState) -> Unit) {
        listeners.add(listener)
    }

    private fun state(
        mediaId: String,
        state: PlayerApiHostMediaStateState,
        positionMs: Long? = null,
        durationMs: Long? = null,
        error: PlayerApiHostMediaStateError? = null,
        queued: Boolean? = null,
    ) {
        val report = PlayerApiHostMediaState(
            mediaId,
            state,
            System.currentTimeMillis().toDouble(),
            positionMs?.toDouble(),
            durationMs?.toDouble(),
            error,
            queued,
        )
        for (listener in listeners) listener(report)
    }

    private fun failed(mediaId: String, code: PlayerApiHostMediaStateErrorCode, message: String) {
        state(
            mediaId,
            PlayerApiHostMediaStateState.Error,
            error = PlayerApiHostMediaStateError(code, message.take(1000)),
        )
    }

    private fun refused(mediaId: String, code: PlayerApiHostMediaStateErrorCode, message: String) {
        log("video $mediaId refused: $message")
        failed(mediaId, code, message)
    }

    @Volatile
    var decoderLimit: Int? = null

    /** Development seam: tracks given to a prepare that declares none. */
    @Volatile
    var testTracks: List<PlayerApiHostTrack>? = null

    override fun prepare(prepare: PlayerApiHostMediaPrepare, file: File) {
        // The development seam never overrides a prepare that declared its own tracks.
        val seamTracks = testTracks
        // The seam applies to both null and empty tracks.
        val prepare = if (seamTracks != null &&
            prepare.tracks.isNullOrEmpty()
        ) prepare.copy(tracks = seamTracks) else prepare

        main.post {
            val mediaId = prepare.mediaId
            // A re-prepare releases what the id had.
            slots[mediaId]?.let { dispose(it); slots.remove(mediaId) }
            val c = container
            if (c == null) {
                refused(mediaId, PlayerApiHostMediaStateErrorCode.Source, "no player window to play it in")
                return@post
            }
            // Queued slots count toward layers, even though they hold no decoder of their own.
            if (slots.size >= layers) {
                refused(mediaId, PlayerApiHostMediaStateErrorCode.Decoder,
                    "already holding $layers videos (${slots.keys.joinToString()})")
                return@post
            }
            // The seam's decoder budget counts players, not slots: a queued
            // video is another slot on the same player.
            decoderLimit?.let { limit ->
                val players = slots.values.map { it.player }.distinct().size
                if (players >= limit) {
                    if (queue(prepare, file, "the development seam allows $limit decoder" +
                            if (limit == 1) "" else "s")) return@post
                    // refused returns Unit, which is what the post block returns here.
                    return@post refused(mediaId, PlayerApiHostMediaStateErrorCode.Decoder,
                        "no decoder left, and no video to queue after")
                }
            }
            val density = c.resources.displayMetrics.density
            val box = prepare.box
            val view = TextureView(c.context).apply {
                alpha = PREPARED_ALPHA
                // stack() reads each surface's z from its tag.
                tag = prepare.z
                translationX = (box.x * density).toFloat()
                translationY = (box.y * density).toFloat()
            }
            // Insert above every surface with an equal or lower z.
            val seat = (0 until c.childCount).count {
                ((c.getChildAt(it).tag as? Long) ?: 0L) <= prepare.z
            }
            c.addView(
                view, seat,
                FrameLayout.LayoutParams((box.w * density).toInt().coerceAtLeast(1), (box.h * density).toInt().coerceAtLeast(1)),
            )

            val player = ExoPlayer.Builder(app).build()
            val slot = Slot(prepare, view, player, file)
            slots[mediaId] = slot
            player.setVideoTextureView(view)
            player.addListener(object : Player.Listener {
                override fun onRenderedFirstFrame() {
                    // The listener can fire again later, for example on a new surface, so this
                    // guard keeps Prepared to one report.
                    if (slot.prepared) return     // only the first frame counts
                    slot.prepared = true
                    log("video $mediaId prepared: its first frame is ready behind the page (${prepare.blob.take(12)})")
                    val duration = player.duration
                    // An unknown duration (C.TIME_UNSET) is reported as null.
                    state(mediaId, PlayerApiHostMediaStateState.Prepared, durationMs = if (duration == C.TIME_UNSET) null else duration)
                }

                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    fit(view, videoSize, fitAt(player, prepare))
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    if (isPlaying && !slot.started) {
                        slot.started = true
                        state(mediaId, PlayerApiHostMediaStateState.Started, positionMs = player.currentPosition)
                    }
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    // Ended is only reported for a shown video that does not loop.
                    if (playbackState == Player.STATE_ENDED && !prepare.loop && slot.shown) {
                        state(mediaId, PlayerApiHostMediaStateState.Ended, positionMs = player.currentPosition)
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    log("video $mediaId (${prepare.blob}): ${error.errorCodeName}: ${error.message}")
                    // A decoder refused before the first frame, with another
                    // video held: queue this one behind it instead.
                    if (!slot.prepared && codeOf(error) == PlayerApiHostMediaStateErrorCode.Decoder) {
                        // Any other slot qualifies, whether or not it is playing.
                        val otherHeld = slots.values.any { it !== slot }
                        if (otherHeld) {
                            // Posted so the queue changes after this callback returns. The
                            // identity check skips the work if the id was released or re-prepared
                            // in the meantime.
                            main.post {
                                if (slots[mediaId] === slot) {
                                    slots.remove(mediaId)
                                    dispose(slot)
                                    if (queue(prepare, slot.file, "a second decoder was refused (${error.errorCodeName})")) return@post
                                    failed(mediaId, PlayerApiHostMediaStateErrorCode.Decoder, "${error.errorCodeName}: ${error.message ?: ""}")
                                }
                            }
                            return
                        }
                    }
                    // Errors after the first frame, or with no other video held, are reported as
                    // they are.
                    failed(mediaId, codeOf(error), "${error.errorCodeName}: ${error.message ?: ""}")
                }
            })
            player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
            player.repeatMode = if (prepare.loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            player.volume = if (prepare.muted) 0f else 1f
            // playWhenReady stays false, so prepare() decodes up to the first frame and holds it.
            player.playWhenReady = false             // prepared, not playing: show starts it
            player.prepare()
        }
    }

    /**
     * Queue this clip on the player of a video already held (the shown one, else
     * the last), to play on gaplessly after it. Returns false when no video is
     * held to queue behind.
     */
    private fun queue(prepare: PlayerApiHostMediaPrepare, file: File, why: String): Boolean {
        val mediaId = prepare.mediaId
        // The host is the first shown slot, else the most recently added one.
        val host = slots.values.firstOrNull { it.shown } ?: slots.values.lastOrNull() ?: return false
        val player = host.player
        player.addMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
        // The surface is shared, so opacity tracks are dropped.
        val tracks = prepare.tracks?.filter { it.property != PlayerApiHostTrackProperty.Opacity }?.takeIf { it.isNotEmpty() }
        log("video $mediaId: $why; queued after ${host.request.mediaId} on its player, which plays it on gaplessly (${prepare.blob.take(12)})")
        // Queued counts as prepared; Started waits for the player to reach its clip.
        val slot = Slot(prepare.copy(tracks = tracks), host.view, player, file)
        // The clip was just appended, so it sits at the last index.
        slot.index = player.mediaItemCount - 1
        slot.prepared = true
        slots[mediaId] = slot
        val listener = object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Only the transition onto this slot's own clip is handled here.
                if (player.currentMediaItemIndex != slot.index) return
                val size = player.videoSize
                fit(slot.view, size, slot.request.fit)
                // Advancing on its own means the clip before played out: report it ended.
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                    // Only the clip directly before this one on the same player gets Ended, and
                    // only if it was shown and does not loop.
                    for (behind in slots.values.filter { it.player === player && it.index == slot.index - 1 && it.shown && !it.request.loop }) {
                        val over = behind.request.mediaId
                        val length = player.currentTimeline.getWindow(behind.index, androidx.media3.common.Timeline.Window()).durationMs
                        state(over, PlayerApiHostMediaStateState.Ended, positionMs = if (length == C.TIME_UNSET) null else length)
                    }
                }
                if (player.isPlaying && !slot.started) {
                    slot.started = true
                    state(mediaId, PlayerApiHostMediaStateState.Started, positionMs = player.currentPosition)
                }
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // The player may be playing an earlier clip: only its own clip counts.
                if (isPlaying && !slot.started && player.currentMediaItemIndex == slot.index) {
                    slot.started = true
                    state(mediaId, PlayerApiHostMediaStateState.Started, positionMs = player.currentPosition)
                }
            }
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED && !prepare.loop && slot.shown && player.currentMediaItemIndex == slot.index) {
                    state(mediaId, PlayerApiHostMediaStateState.Ended, positionMs = player.currentPosition)
                }
            }
        }
        player.addListener(listener)
        slot.listener = listener
        // A queued Prepared carries no duration, because the player has not reached this clip yet.
        state(mediaId, PlayerApiHostMediaStateState.Prepared, queued = true)
        return true
    }

    override fun show(
        show: List<String>,
        hide: List<String>,
        startedAt: Double,
        done: () -> Unit,
    ) {
        main.post {
            // Applied once the page has presented the frame it is painting, or
            // after a timeout, whichever comes first.
            var applied = false
            // Both the visual-state callback and the timeout call this, so the flag makes the
            // first one win and the second return at once.
            val applyShown = applyShown@{
                if (applied) return@applyShown
                applied = true
                // The players of the shown videos are collected first, so the hide loop below
                // never pauses a player that a shown video shares with a hidden one.
                val starting = show.mapNotNull { slots[it]?.player }.toSet()
                for (mediaId in show) {
                    val slot = slots[mediaId] ?: continue
                    if (!slot.request.tracks.isNullOrEmpty()) log("video $mediaId shown with tracks, started at ${startedAt.toLong()}")
                    // On a shared player, move the head to this video's clip and take its looping.
                    if (sharesPlayer(slot)) {
                        // The head only moves forward. If it is at or past this clip it stays put;
                        // for example index 1 with the head on 0 seeks to clip 1 at 0 ms.
                        if (slot.player.currentMediaItemIndex < slot.index) slot.player.seekTo(slot.index, 0L)
                        // Repeat mode belongs to the whole player, so the shown clip's loop
                        // setting replaces that of the clip before it.
                        slot.player.repeatMode = if (slot.request.loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
                    }
                    slot.shown = true
                    slot.startedAt = startedAt
                    // startedAt is on the same wall clock as System.currentTimeMillis(), so this
                    // is the elapsed time in ms into the track timeline.
                    place(slot, System.currentTimeMillis() - startedAt)
                    play(slot.player)
                }
                val c = container
                if (c != null) {
                    // Queued slots share their host's view, so each surface is raised once.
                    val shown = show.mapNotNull { slots[it]?.layered() }.distinctBy { it.view }
                    // The staying surfaces are the ones already shown that this call neither shows
                    // nor hides.
                    val staying = slots.filterKeys { it !in show && it !in hide }.values.filter { it.shown }
                        .map { it.layered() }
                    stack(c, shown, staying)
                }
                for (mediaId in hide) {
                    val slot = slots[mediaId] ?: continue
                    slot.shown = false
                    // A player still playing one of the shown videos keeps going.
                    if (slot.player !in starting) {
                        // A hidden surface goes fully transparent, below PREPARED_ALPHA.
                        slot.view.alpha = 0f
                        pause(slot.player)
                    }
                }
                animate()
                done()
            }
            val web = web
            if (web != null) {
                // Each request gets a fresh id; onComplete applies whatever id it is given.
                web.postVisualStateCallback(++visualRequests, object : WebView.VisualStateCallback() {
                    override fun onComplete(requestId: Long) = applyShown()
                })
                // A web that never presents must not keep the show waiting.
                main.postDelayed({ applyShown() }, VISUAL_STATE_TIMEOUT_MS)
            } else applyShown()
        }
    }

    private var visualRequests = 0L

    override fun control(mediaId: String, action: PlayerApiHostMediaControlAction, positionMs: Double?) {
        main.post {
            val slot = slots[mediaId] ?: return@post
            when (action) {
                PlayerApiHostMediaControlAction.Play -> play(slot.player)
                PlayerApiHostMediaControlAction.Pause -> pause(slot.player)
                // A Seek without a position goes to 0 of this video's own clip.
                PlayerApiHostMediaControlAction.Seek -> slot.player.seekTo(slot.index, (positionMs ?: 0.0).toLong())
                PlayerApiHostMediaControlAction.Position -> {
                    // A shared player on another clip has no position in this one to give.
                    val on = slot.player.currentMediaItemIndex == slot.index
                    val at = if (on) slot.player.currentPosition else null
                    val length = if (on) slot.player.duration else C.TIME_UNSET
                    state(mediaId, PlayerApiHostMediaStateState.Position, at, if (length == C.TIME_UNSET) null else length)
                }
            }
        }
    }

    override fun release(mediaId: String) {
        main.post { slots[mediaId]?.let { dispose(it); slots.remove(mediaId) } }
    }

    override fun clear() {
        main.post { clearNow() }
    }

    private fun clearNow() {
        // Players first, then the surfaces they decoded into.
        for (p in slots.values.map { it.player }.distinct()) p.release()
        for (v in slots.values.map { it.view }.distinct()) (v.parent as? FrameLayout)?.removeView(v)
        slots.clear()
        waiting.clear()
    }

    /** A player is not torn down while another slot still names it, or a
     *  video queued on it would never reach its own clip. */
    private fun dispose(slot: Slot) {
        slot.listener?.let { slot.player.removeListener(it) }
        // Only a slot that is the last to name its player releases it and removes its surface.
        if (slots.values.none { it !== slot && it.player === slot.player }) {
            waiting.remove(slot.player)
            slot.player.release()
            (slot.view.parent as? FrameLayout)?.removeView(slot.view)
            return
        }
        // On a shared player, a clip not yet reached and not shown is taken off the queue.
        if (slot.index > slot.player.currentMediaItemIndex && slot.index < slot.player.mediaItemCount && !slot.shown) {
            slot.player.removeMediaItem(slot.index)
        }
    }

    private val frame = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // Pose every shown slot with tracks each frame, while there are any.
            val running = slots.values.filter { it.shown && it.request.tracks?.isNotEmpty() == true }
            val now = System.currentTimeMillis()
            for (s in running) place(s, now - s.startedAt)
            // When no shown slot has tracks, the frame stops re-posting itself; animate() starts
            // it again.
            animating = running.isNotEmpty()
            if (animating) Choreographer.getInstance().postFrameCallback(this)
        }
    }

    private var animating = false

    private fun animate() {
        // This guard stops a second callback being posted while one is already running.
        if (animating) return
        if (slots.values.none { it.shown && it.request.tracks?.isNotEmpty() == true }) return
        animating = true
        Choreographer.getInstance().postFrameCallback(frame)
    }
}
