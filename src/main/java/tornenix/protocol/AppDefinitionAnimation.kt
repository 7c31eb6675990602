package tornenix.protocol

import kotlinx.serialization.Serializable

/** Animation hints. */
@Serializable
data class AppDefinitionAnimation(
  val enter: List<String>? = null,
  val exit: List<String>? = null,
  val stagger: Boolean? = null,
  val pages: Boolean? = null,
)
