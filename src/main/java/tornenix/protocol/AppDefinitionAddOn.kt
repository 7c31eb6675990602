/*
 * Serializable enum whose two constants encode as the lowercase strings given in SerialName, not
 * as the Kotlin constant names.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AppDefinitionAddOn {
  /**
   * Decoding any string other than the two SerialName values fails with a serialization error.
   */
  @SerialName("advertising") Advertising,
  @SerialName("social") Social,
}
