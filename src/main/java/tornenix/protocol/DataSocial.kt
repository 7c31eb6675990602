/*
 * Serializable bundle of one social account and its list of posts.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DataSocial(
  val account: DataSocialAccount,
  val posts: List<DataSocialPost>,
  val gone: Boolean? = null,
)
