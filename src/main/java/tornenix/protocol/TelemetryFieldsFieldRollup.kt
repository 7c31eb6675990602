/*
 * Lists a field's rollup choices, serialized as the lowercase names avg, min, max and last.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class TelemetryFieldsFieldRollup {
    @SerialName("avg") Avg,
    @SerialName("min") Min,
    @SerialName("max") Max,
    @SerialName("last") Last,
}
