package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * An item id paired with an optional version stamp.
 */
@Serializable
data class LayoutItemVersion(
    val id: String,
    val version: Long? = null,
)
