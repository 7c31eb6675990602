/*
 * Holds a serializable key paired with a list of string values; both are required when decoding.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ConditionLeafWhereDeviceField(
    val key: String,
    val values: List<String>,
)
