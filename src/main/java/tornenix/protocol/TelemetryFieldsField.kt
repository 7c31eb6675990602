/*
 * Describes one telemetry field for kotlinx.serialization: key and description strings plus kind,
 * unit and rollup values, each under its same-named serial key.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class TelemetryFieldsField(
    @SerialName("key") val key: String,
    @SerialName("kind") val kind: TelemetryFieldsFieldKind,
    @SerialName("unit") val unit: TelemetryFieldsFieldUnit,
    @SerialName("rollup") val rollup: TelemetryFieldsFieldRollup,
    @SerialName("description") val description: String,
)
