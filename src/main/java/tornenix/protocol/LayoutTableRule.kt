package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Filter rule. JSON Rule objects use canonical `column`, `op`,
 * `value` keys.
 */
@Serializable
data class LayoutTableRule(
    val column: String,
    val op: LayoutTableRuleOp,
    val value: JsonElement,
)
