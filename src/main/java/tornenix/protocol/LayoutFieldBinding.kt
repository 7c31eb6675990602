package tornenix.protocol

import kotlinx.serialization.Serializable

/** Binds to one column on one row of a table. */
@Serializable
public data class LayoutFieldBinding(
    val table: String,
    val row: Long,
    val column: String,
    val format: LayoutFieldBindingFormat? = null,
    val fallback: String,
    val source: String? = null,
) : LayoutBinding
