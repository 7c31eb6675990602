package ai.tornenix.shell

import tornenix.protocol.PlayerApiHostDisplayChanged

/** Tell the player that the display changed. */
fun publishDisplayChanged(shell: Shell, d: DisplayState) {
    // The player gets displayOf's form of the state, not DisplayState itself.
    shell.hostEvent(PlayerApiHostDisplayChanged(shell.displayOf(d)))
}
