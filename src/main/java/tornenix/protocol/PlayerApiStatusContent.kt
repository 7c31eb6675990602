/*
 * Kotlinx-serializable status payload of manifest and timestamp strings; when decoding, an absent
 * windowTo or stale becomes null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PlayerApiStatusContent(
    val manifest: String,
    val issuedAt: String,
    val switchedAt: String,
    val windowTo: String? = null,
    val stale: Boolean? = null
)
