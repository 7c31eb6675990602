package tornenix.protocol

import kotlinx.serialization.Serializable

/** A released version of an app. */
@Serializable
data class AppRelease(
    val v: Long,
    val id: String,
    val version: String,
    val definition: AppDefinition,
    val bundle: AppReleaseBundle,
    val requires: AppReleaseRequires,
    val source: AppReleaseSource,
)
