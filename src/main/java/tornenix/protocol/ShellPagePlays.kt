/*
 * Shell page serialized as "page.plays" that wraps one required telemetry play batch.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("page.plays")
data class ShellPagePlays(
    val batch: TelemetryPlayBatch,
) : ShellPage
