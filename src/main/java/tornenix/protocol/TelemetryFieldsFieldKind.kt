/*
 * Enumerates field kinds; each constant is encoded as its lowercase serial name, such as "gauge",
 * rather than its Kotlin name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class TelemetryFieldsFieldKind {
    @SerialName("gauge") Gauge,
    @SerialName("counter") Counter,
    @SerialName("state") State,
    @SerialName("time") Time,
}
