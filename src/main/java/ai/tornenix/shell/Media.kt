/*
 * Contract for a media host that prepares files, switches which media ids are shown or hidden,
 * forwards playback control and reports state through onState.
 */
package ai.tornenix.shell

import java.io.File
import tornenix.protocol.PlayerApiHostMediaControlAction
import tornenix.protocol.PlayerApiHostMediaPrepare
import tornenix.protocol.PlayerApiHostMediaState

interface Media {
    fun prepare(request: PlayerApiHostMediaPrepare, file: File)
    fun show(show: List<String>, hide: List<String>, startedAt: Double, done: () -> Unit)
    fun control(mediaId: String, action: PlayerApiHostMediaControlAction, positionMs: Double?)
    fun release(mediaId: String)
    fun clear()
    fun onState(listener: (PlayerApiHostMediaState) -> Unit)
    /**
     * Defaults to true unless an implementation overrides it.
     */
    val onScreen: Boolean get() = true
    val animates: Boolean
    val codecs: List<String>
    val layers: Int
}
