package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How an emergency message is presented: as a takeover, a banner, or only a record.
 * Serialised in lower case.
 */
@Serializable
public enum class EmergencyMessagePresentation {
  /**
   * Wire names are lower case, so renaming a constant leaves the serialised form unchanged.
   */
  @SerialName("takeover")
  Takeover,
  @SerialName("banner")
  Banner,
  @SerialName("record")
  Record,
}
