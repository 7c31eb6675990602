/*
 * Enumerates how the heartbeat's player device is managed.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each SerialName string, not the Kotlin constant name, is what gets encoded and accepted.
 */
@Serializable
public enum class TelemetryHeartbeatPlayerManagement {
  @SerialName("device-owner")
  DeviceOwner,

  @SerialName("managed")
  Managed,

  @SerialName("none")
  None,

  @SerialName("vendor")
  Vendor,
}
