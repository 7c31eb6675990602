/*
 * Enumerates the player shell kinds that a heartbeat can report.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The wire values are the SerialName strings, so renaming a constant keeps the format, but editing
 * a string changes what is encoded and accepted.
 */
@Serializable
public enum class TelemetryHeartbeatPlayerShell {
  @SerialName("android")
  Android,

  @SerialName("universal-electron")
  UniversalElectron,

  @SerialName("universal-brightsign")
  UniversalBrightsign,

  @SerialName("wpf")
  Wpf,

  @SerialName("webos")
  Webos,

  @SerialName("epaper-ace")
  EpaperAce,

  @SerialName("qr-mobile")
  QrMobile,
}
