/*
 * Serializable container that pairs one feed's metadata with its list of news items.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DataNews
(
    val feed: DataNewsFeed,
    val items: List<DataNewsItem>
)
