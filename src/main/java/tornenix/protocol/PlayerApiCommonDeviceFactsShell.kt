/*
 * Enumerates the six shell kinds a device may report.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable enum class PlayerApiCommonDeviceFactsShell {
  @SerialName("android") Android,
  /**
   * Wire names differ from the constant names, such as the hyphen here, so decoding must match
   * these strings.
   */
  @SerialName("universal-electron") UniversalElectron,
  @SerialName("universal-brightsign") UniversalBrightsign,
  @SerialName("wpf") Wpf,
  @SerialName("webos") Webos,
  @SerialName("simulator") Simulator,
}
