/*
 * Serializable news entry requiring title and link; the other fields default to null when absent.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DataNewsItem(
    val id: String? = null,
    val title: String,
    val summary: String? = null,
    val link: String,
    val published: String? = null,
    val author: String? = null,
    val image: String? = null,
)
