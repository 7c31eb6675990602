/*
 * Holds one serializable parameter of an app definition, with its type, an optional label,
 * default, allowed values, numeric bounds, grouping, help text and per-key conditions.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only type lacks a default, so decoded JSON must supply it, while every other field is null when
 * its key is missing.
 */
@Serializable
data class AppDefinitionParam(
    val type: AppDefinitionParamType,
    val label: String? = null,
    @Serializable(JsonValueKeepNull::class) val default: JsonElement? = null,
    val values: List<JsonElement>? = null,
    val group: String? = null,
    val required: Boolean? = null,
    val min: Double? = null,
    val max: Double? = null,
    val step: Double? = null,
    val help: String? = null,
    val advanced: Boolean? = null,
    val `when`: Map<String, AppDefinitionParamTest>? = null,
)
