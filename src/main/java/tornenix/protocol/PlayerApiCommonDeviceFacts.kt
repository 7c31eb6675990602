/*
 * Describes one device for serialization: its identity, shell kind and versions, resolution and
 * orientation. Only model may be left out of the input, and it then defaults to null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable data class PlayerApiCommonDeviceFacts(
  val id: String,
  val type: String,
  val shell: PlayerApiCommonDeviceFactsShell,
  val shellVersion: String,
  val coreVersion: String,
  val model: String? = null,
  val resolution: PlayerApiCommonResolution,
  val orientation: PlayerApiCommonDeviceFactsOrientation,
)
