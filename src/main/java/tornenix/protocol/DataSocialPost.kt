/*
 * Holds one social post as a serializable value.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Only id and link are required; absent optional fields decode to null.
 */
@Serializable
data class DataSocialPost(
    val id: String,
    val link: String,
    val text: String? = null,
    val published: String? = null,
    val image: String? = null,
    val imageAlt: String? = null
)
