package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Device state as received from the server. `v`, `manifest`, `blobUrl` and
 * `issuedAt` are required; the remaining sections are optional and default
 * to null when absent.
 */
@Serializable
data class DeviceState(
    val v: Long,
    val manifest: DeviceStateManifest,
    val blobUrl: String,
    val issuedAt: String,
    val screenPin: DeviceStateScreenPin? = null,
    val impressions: DeviceStateImpressions? = null,
    val sensors: SensorMap? = null,
)
