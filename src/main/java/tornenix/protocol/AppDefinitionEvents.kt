/*
 * Serializable holder for two optional string lists, emits and consumes, each defaulting to null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AppDefinitionEvents(
    val emits: List<String>? = null,
    val consumes: List<String>? = null
)
