package tornenix.protocol

import kotlinx.serialization.Serializable

/** How certain the emergency message's event is. */
@Serializable
public enum class EmergencyMessageCertainty {
  /**
   * No SerialName is set, so each value is serialised under its constant name as written.
   */
  Observed,
  Likely,
  Possible,
  Unlikely,
  Unknown,
}
