/*
 * Serializable record pairing a numeric version code with a version name.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PlayerReleaseRestores(
    val versionCode: Long,
    val versionName: String,
)
