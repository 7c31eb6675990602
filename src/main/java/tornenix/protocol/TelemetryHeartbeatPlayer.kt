/*
 * Describes the player reported in a telemetry heartbeat, with shell and management carried as
 * enums that encode to fixed strings.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a payload that omits any of these keys still decodes.
 */
@Serializable
public data class TelemetryHeartbeatPlayer(
  public val shell: TelemetryHeartbeatPlayerShell? = null,
  public val shellVersion: String? = null,
  public val coreVersion: String? = null,
  public val management: TelemetryHeartbeatPlayerManagement? = null,
  public val shellBuild: Long? = null,
  public val shellCommit: String? = null,
)
