package tornenix.protocol

import kotlinx.serialization.Serializable

/** Lifecycle verb of an emergency message: alert, update, cancel or all-clear. */
@Serializable
public enum class EmergencyMessageMsgType {
  /**
   * With no SerialName, the wire form is the constant name, for example "AllClear".
   */
  Alert,
  Update,
  Cancel,
  AllClear,
}
