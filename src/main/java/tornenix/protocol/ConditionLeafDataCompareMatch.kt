/*
 * Pairs a column name with a JSON value; both fields are required when decoding.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ConditionLeafDataCompareMatch(
    val column: String,
    val value: JsonElement,
)
