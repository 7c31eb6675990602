package tornenix.protocol

import kotlinx.serialization.Serializable

// Layout-animation envelope: a duration, an optional loop flag and the clips to play.
@Serializable
data class LayoutAnimation(
  val duration: LayoutDuration,
  val loop: Boolean? = null,
  val clips: List<LayoutClip>,
)
