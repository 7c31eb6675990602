package ai.tornenix.shell

import tornenix.protocol.PlayerApiHostPresence

/** Forwards a host presence change as a host event. */
internal fun Shell.presenceChanged(presence: PlayerApiHostPresence) {
    // The presence object itself is the event, passed without any wrapping.
    hostEvent(presence)
}
