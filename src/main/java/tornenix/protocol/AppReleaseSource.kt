/*
 * Serializable record of a commit string plus an optional builtAt, which is null when input omits
 * it.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AppReleaseSource(
    val commit: String,
    val builtAt: String? = null,
)
