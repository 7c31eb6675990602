/*
 * Reports an output volume or mute change to the host as a common-audio event.
 */
package ai.tornenix.shell

import tornenix.protocol.PlayerApiCommonAudio
import tornenix.protocol.PlayerApiHostAudioChanged

/** Output volume/mute changed. */
internal fun Shell.audioChanged(state: AudioState) {
    // Volume is widened to Long to match the protocol's audio type.
    hostEvent(PlayerApiHostAudioChanged(PlayerApiCommonAudio(state.volume.toLong(), state.muted)))
}
