package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Shell page carrying a `DeviceState` snapshot.
 */
@Serializable
@SerialName("shell.state")
public data class ShellPageState(val state: DeviceState) : ShellPage
