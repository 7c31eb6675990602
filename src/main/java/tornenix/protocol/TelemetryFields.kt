/*
 * Serializable container pairing a Long under key "v" with a list of field descriptions.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class TelemetryFields(
    @SerialName("v") val v: Long,
    @SerialName("fields") val fields: List<TelemetryFieldsField>,
)
