/*
 * Sensor settings variant of ShellSettings holding controller, line and beacon lists.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Beacons default to null, so input omitting them still decodes.
 */
@Serializable
@SerialName("settings.sensors")
data class ShellSettingsSensors(
    val controllers: List<RpcSensorsRecentResultController>,
    val lines: List<RpcSensorsRecentResultLine>,
    val beacons: List<RpcSensorsRecentResultBeacon>? = null
) : ShellSettings
