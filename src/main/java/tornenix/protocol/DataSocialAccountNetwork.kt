/*
 * Enum of the five social networks a DataSocialAccount can belong to.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DataSocialAccountNetwork {
  /**
   * SerialName maps each constant to its lowercase wire string.
   */
  @SerialName("bluesky")
  Bluesky,

  @SerialName("mastodon")
  Mastodon,

  @SerialName("youtube")
  Youtube,

  @SerialName("instagram")
  Instagram,

  @SerialName("facebook")
  Facebook,
}
