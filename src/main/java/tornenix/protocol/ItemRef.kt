/*
 * Serializable reference to an item, given by a string id and a numeric version.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ItemRef(
    val id: String,
    val version: Long
)
