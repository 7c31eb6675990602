package tornenix.protocol

import kotlinx.serialization.Serializable

/** Digest and byte size of a player release APK. */
@Serializable
data class PlayerReleaseApk(
    val sha256: String,
    val bytes: Long,
)
