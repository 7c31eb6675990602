package ai.tornenix.shell

import kotlinx.serialization.Serializable

/**
 * The shell's own sensing configuration.
 */
@Serializable
internal data class SensorsConfig(
  /**
   * A UDP listener, if any.
   */
  val udp: UdpConfig? = null,
)
