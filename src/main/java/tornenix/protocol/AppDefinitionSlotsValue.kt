/*
 * A slot value's label and type, with optional required flag and help text defaulting to null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AppDefinitionSlotsValue(
    val label: String,
    val type: AppDefinitionSlotsValueType,
    val required: Boolean? = null,
    val help: String? = null,
)
