/*
 * Serializable description of the table an app element reads, with optional field map, filter
 * rules, sort and row limit, each defaulting to null when absent.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LayoutAppElementBinding(
    val table: String,
    val fields: Map<String, String>? = null,
    val filter: List<LayoutTableRule>? = null,
    val sort: LayoutAppElementBindingSort? = null,
    val limit: Long? = null,
)
