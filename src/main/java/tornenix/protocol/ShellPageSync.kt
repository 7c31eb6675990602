package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Shell page carrying a sync `id` together with a `DeviceState` snapshot.
 */
@Serializable
@SerialName("shell.sync")
public data class ShellPageSync(val id: Long, val state: DeviceState) : ShellPage
