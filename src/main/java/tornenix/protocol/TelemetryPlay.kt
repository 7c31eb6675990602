/*
 * Holds one playback record as a serializable value; the IDs, item, start, end, completion flag
 * and chain are required, and all other properties default to null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Decoding fails if a required property is missing, and default JSON settings leave properties
 * still at their null default out of the output.
 */
@Serializable
data class TelemetryPlay(
    val v: Long,
    val tenantId: String,
    val deviceId: String,
    val playId: String,
    val item: ItemRef,
    val path: List<ItemRef>? = null,
    val campaignId: String? = null,
    val ad: TelemetryPlayAd? = null,
    val zone: String? = null,
    val start: String,
    val end: String,
    val completed: Boolean,
    val reason: TelemetryPlayReason? = null,
    val element: String? = null,
    val manifest: String? = null,
    val trigger: TelemetryPlayTrigger? = null,
    val pairing: TelemetryPlayPairing? = null,
    val impressions: List<TelemetryPlayImpression>? = null,
    val inputs: List<TelemetryPlayInputActivity>? = null,
    val chain: TelemetryPlayChain,
)
