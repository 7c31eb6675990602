/*
 * Serializable pair of required hash and url strings, with no defaults or validation.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DeviceStateManifest(
    val hash: String,
    val url: String
)
