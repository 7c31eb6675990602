package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Release manifest of the player shell.
 */
@Serializable
data class PlayerRelease(
    val v: Long,
    val shell: PlayerReleaseShell,
    @SerialName("package") val `package`: String,
    val stack: String,
    val box: String,
    val versionCode: Long,
    val versionName: String,
    val commit: String,
    val restores: PlayerReleaseRestores? = null,
    val minSdk: Long,
    val abis: List<String>? = null,
    val apk: PlayerReleaseApk,
    val certificate: String,
    val publishedAt: String,
    val notes: String? = null,
)
