/*
 * Holds a serializable condition that tests one table column against value using op; row and match
 * both default to null and may be omitted.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * This serial name tags the class when it is encoded as a ConditionLeaf.
 */
@Serializable
@SerialName("data.compare")
data class ConditionLeafDataCompare(
    val table: String,
    val row: String? = null,
    val match: ConditionLeafDataCompareMatch? = null,
    val column: String,
    val op: ConditionLeafDataCompareOp,
    @Serializable(with = JsonValueKeepNull::class) val value: JsonElement? = null,
) : ConditionLeaf
