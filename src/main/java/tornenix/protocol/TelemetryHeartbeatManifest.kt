/*
 * Serializable manifest heartbeat fields; every property is nullable and decodes to null when
 * missing.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryHeartbeatManifest(
    val active: String? = null,
    val pending: String? = null,
    val lastSyncAt: String? = null,
    val verifyFailures: Long? = null,
)
