/*
 * Declares one serializable record that groups tenant and device identifiers, a window, campaigns,
 * blobs, a signature and optional scheduling and content lists, so kotlinx.serialization can
 * encode and decode them as a single unit.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Decoding fails when any property without a default is absent: v, tenantId, deviceId, hash,
 * issuedAt, window, campaigns, blobs and signature. Every other property becomes null when
 * missing.
 */
@Serializable
data class Manifest(
    val v: Long,
    val tenantId: String,
    val deviceId: String,
    val hash: String,
    val prevHash: String? = null,
    val issuedAt: String,
    val window: ManifestWindow,
    val timeZone: String? = null,
    val utcOffsets: List<ManifestUtcOffset>? = null,
    val holidays: List<String>? = null,
    val locales: List<String>? = null,
    val rotation: Long? = null,
    val campaigns: List<Campaign>,
    val defaultLoop: List<PlaylistEntry>? = null,
    val layouts: List<ManifestLayout>? = null,
    val playlists: List<ManifestPlaylist>? = null,
    val compositions: List<ManifestComposition>? = null,
    val assets: List<ManifestAsset>? = null,
    val blobs: List<ManifestBlob>,
    val dataSnapshots: List<ManifestDataSnapshot>? = null,
    val emergencyTemplates: List<ManifestEmergencyTemplate>? = null,
    val signature: Signature,
    val place: ManifestPlace? = null,
    val dataService: String? = null,
    val screen: ManifestScreen? = null,
)
