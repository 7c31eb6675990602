package ai.tornenix.shell

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import tornenix.protocol.PlayerApiHost
import tornenix.protocol.PlayerApiHostMediaControl
import tornenix.protocol.PlayerApiHostMediaPrepare
import tornenix.protocol.PlayerApiHostMediaRelease
import tornenix.protocol.PlayerApiHostMediaShow
import tornenix.protocol.PlayerApiHostMediaState
import tornenix.protocol.PlayerApiHostMediaStateError
import tornenix.protocol.PlayerApiHostMediaStateErrorCode
import tornenix.protocol.PlayerApiHostMediaStateState
import tornenix.protocol.PlayerApiHostReply
import tornenix.protocol.PlayerApiHostReplyError
import tornenix.protocol.PlayerApiHostReplyErrorCode

/**
 * The host half of media negotiation: claims the video layer, plays the
 * bridge's prepare/show/control/release through a [Media] implementation.
 *
 * A null [media] means this host has no video layer: capability is omitted
 * (the page plays in its own DOM) and calls draw an unsupported reply
 * rather than a player.
 *
 * A prepare that a release outran is skipped once its file arrives, and
 * [clear] marks every pending lookup as released.
 */
class MediaHost(
    private val media: Media?,
    private val scope: CoroutineScope,
    /** Turns a blob name into its content-store file; a null result or a
     *  failure makes the prepare end in an error state. */
    private val blob: (String) -> File?,
    private val log: (String) -> Unit = {},
    private val post: (PlayerApiHost) -> Unit,
) {
    /** mediaId -> released-while-looking. Lets a prepare skip after a
     *  release that outran its lookup; clear() marks every entry. */
    private val lookingUp = HashMap<String, Boolean>()

    init {
        // The callback only schedules the post on scope, so post never runs inside the callback
        // itself.
        media?.onState { scope.launch { post(it) } }
    }

    /** What the hello's mediaCapability should carry. */
    fun capability(): JsonObject? =
        media?.let {
            buildJsonObject {
                put("layers", it.layers)
                putJsonArray("codecs") { it.codecs.forEach { codec -> add(codec) } }
                put("animates", it.animates)
                put("clip", "rect")
            }
        }

    /** Routes one media-API call; false when [m] is not media's. */
    fun handle(m: PlayerApiHost): Boolean {
        // Non-media messages return false here, before any reply is posted.
        val id =
            when (m) {
                is PlayerApiHostMediaPrepare -> m.id
                is PlayerApiHostMediaShow -> m.id
                is PlayerApiHostMediaControl -> m.id
                is PlayerApiHostMediaRelease -> m.id
                else -> return false
            }
        // Shadows the nullable property, so every branch below sees a non-null player.
        val media =
            media ?: run {
                post(
                    PlayerApiHostReply(
                        id = id,
                        error =
                            PlayerApiHostReplyError(
                                code = PlayerApiHostReplyErrorCode.Unsupported,
                                message = "This player plays video in the page.",
                            ),
                    ),
                )
                return true
            }
        when (m) {
            // the reply is immediate and the outcome is a state
            is PlayerApiHostMediaPrepare -> {
                // The call is acknowledged at once; a missing file later surfaces as an Error
                // state, not as a reply error.
                post(PlayerApiHostReply(id = id))
                // mark before the lookup suspends: a release that outruns
                // it must be remembered, not lost
                synchronized(lookingUp) { lookingUp[m.mediaId] = false }
                scope.launch {
                    // A throwing lookup is treated like a null one, and the lookup runs on the IO
                    // dispatcher.
                    val file = withContext(Dispatchers.IO) { runCatching { blob(m.blob) }.getOrNull() }
                    // one lock across the whole decision: a release that
                    // interleaves with any step leaves either a clean skip
                    // here or a live instance for release to stop
                    synchronized(lookingUp) {
                        // remove runs first in every branch, so the entry is dropped whether the
                        // prepare is skipped, fails or proceeds.
                        when {
                            // a release outran the file's arrival: not prepared
                            lookingUp.remove(m.mediaId) == true ->
                                log("video ${m.mediaId}: released while its file was looked up; not prepared")
                            file == null -> {
                                log("video ${m.mediaId}: blob ${m.blob} is not in the content store and could not be fetched")
                                post(
                                    PlayerApiHostMediaState(
                                        mediaId = m.mediaId,
                                        state = PlayerApiHostMediaStateState.Error,
                                        at = System.currentTimeMillis().toDouble(),
                                        error =
                                            PlayerApiHostMediaStateError(
                                                code = PlayerApiHostMediaStateErrorCode.Source,
                                                message = "blob ${m.blob} is not in the content store and could not be fetched",
                                            ),
                                    ),
                                )
                            }
                            else -> media.prepare(m, file)
                        }
                    }
                }
            }
            is PlayerApiHostMediaShow -> media.show(m.show, m.hide, m.startedAt) { scope.launch { post(PlayerApiHostReply(id = id)) } }
            is PlayerApiHostMediaControl -> {
                // Acknowledged once control returns; this path never replies with an error.
                media.control(m.mediaId, m.action, m.positionMs)
                post(PlayerApiHostReply(id = id))
            }
            is PlayerApiHostMediaRelease -> {
                // lock-paired with prepare's lookup window: either the
                // instance exists to stop, or the mark catches the lookup
                // that is about to start it
                synchronized(lookingUp) {
                    // Only an id with a pending lookup is marked, because only prepare's coroutine
                    // removes entries and anything added here would stay.
                    if (m.mediaId in lookingUp) lookingUp[m.mediaId] = true
                    media.release(m.mediaId)
                }
                // Replied to whether or not the id was ever prepared.
                post(PlayerApiHostReply(id = id))
            }
            else -> {}
        }
        // True for all four media calls, including ones answered as unsupported.
        return true
    }

    /** Clears the layer and marks every pending lookup as released. */
    fun clear() {
        // held against prepare's lookup window: nothing it marks survives
        // the sweep, and anything it starts after finds the layer empty
        synchronized(lookingUp) {
            // Entries are kept, not removed, so each pending lookup still finds its mark and
            // removes its own entry.
            lookingUp.replaceAll { _, _ -> true }
            media?.clear()
        }
    }
}
