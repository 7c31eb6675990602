package tornenix.protocol

import kotlinx.serialization.Serializable

/** The bundle for a release. */
@Serializable
data class AppReleaseBundle(
    /** Hash of the bundle bytes. */
    val hash: String,
    /** Bundle byte length. */
    val bytes: Long,
    /** Media type of the bundle. */
    val contentType: String,
)
