/*
 * Kinds a layout source can take (media, playlist or layout), each serialized as its lowercase
 * SerialName.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LayoutSourceKind {
  @SerialName("media")
  Media,

  @SerialName("playlist")
  Playlist,

  @SerialName("layout")
  Layout,
}
