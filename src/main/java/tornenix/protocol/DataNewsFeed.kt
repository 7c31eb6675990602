/*
 * Serializable feed metadata; link and image may be omitted and then default to null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DataNewsFeed
(
    val title: String,
    val url: String,
    val link: String? = null,
    val image: String? = null
)
