/*
 * Serializable record of optional capability fields; each defaults to null, so keys missing from
 * the input decode as null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AppDefinitionCapabilities(
    val network: List<String>? = null,
    val sensors: List<String>? = null,
    val audio: Boolean? = null,
    val peers: Boolean? = null,
    val player: AppDefinitionCapabilitiesPlayer? = null
)
