/*
 * Names the column and sort direction used by a binding's sort setting.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LayoutAppElementBindingSort(
    val column: String,
    val order: LayoutAppElementBindingSortOrder,
)
