package ai.tornenix.shell

import kotlinx.serialization.Serializable

/**
 * The shell's own sensing configuration.
 */
@Serializable
data class SensorsConfig(
  /**
   * A UDP listener, if any.
   */
  val udp: UdpConfig? = null,
)
