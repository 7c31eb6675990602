/*
 * Profile kinds for serialization, each encoded and decoded under its lowercase SerialName rather
 * than its Kotlin constant name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class LayoutProfileKind {
  @SerialName("landscape")
  Landscape,
  @SerialName("portrait")
  Portrait,
  @SerialName("wall")
  Wall,
  @SerialName("epaper")
  Epaper
}
