/*
 * A contract for player sensing: list its sources, register presence and change listeners, and
 * apply a nullable mode.
 */
package ai.tornenix.shell

import tornenix.protocol.PlayerApiHostPresence
import tornenix.protocol.PlayerApiHostSensingSource

/**
 * A source of player sensing.
 */
interface Sensors {
  fun sources(): List<PlayerApiHostSensingSource>

  fun onPresence(listener: (PlayerApiHostPresence) -> Unit)

  fun onChange(listener: () -> Unit)

  fun apply(mode: String?)
}
