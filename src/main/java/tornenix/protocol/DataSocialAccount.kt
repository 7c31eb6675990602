/*
 * Serializable account description; handle and image may be missing and then default to null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DataSocialAccount(
  val network: DataSocialAccountNetwork,
  val name: String,
  val handle: String? = null,
  val link: String,
  val image: String? = null,
)
