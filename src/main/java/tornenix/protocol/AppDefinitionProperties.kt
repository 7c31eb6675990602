package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Optional properties of an app definition.
 * All fields are optional and default to `null`.
 */
@Serializable
data class AppDefinitionProperties(
    val resizable: Boolean? = null,
    val minDuration: String? = null,
    val offline: Boolean? = null,
    val transparent: Boolean? = null,
    val aspectRatio: String? = null,
)
