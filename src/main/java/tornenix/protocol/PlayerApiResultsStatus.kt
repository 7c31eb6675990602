/*
 * Carries one player status report as a serializable record of device facts, mode, locale,
 * connection, state, current items and capabilities.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Fields without defaults must be present for decoding to succeed, while the nullable fields that
 * default to null may be absent and then decode as null.
 */
@Serializable
data class PlayerApiResultsStatus(
    val apiVersion: Long,
    val device: PlayerApiCommonDeviceFacts,
    val mode: PlayerApiResultsStatusMode,
    val timeZone: String,
    val locale: String,
    val connection: PlayerApiCommonConnection,
    val state: PlayerApiStatusState,
    val held: PlayerApiStatusHeld? = null,
    val content: PlayerApiStatusContent? = null,
    val now: List<PlayerApiStatusNowItem>,
    val audio: PlayerApiCommonAudio? = null,
    val display: PlayerApiCommonDisplay? = null,
    val emergency: PlayerApiCommonEmergency? = null,
    val capabilities: PlayerApiCommonHostCapabilities,
)
