/*
 * Holds one status snapshot as a serializable data class that combines required device,
 * connection, state and capability data with optional held, content, audio, display and emergency
 * sections.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * When decoding, the five properties that default to null may be absent from the input, but every
 * other property must be present or decoding fails.
 */
@Serializable
public data class PlayerApiStatus(
    val apiVersion: Long,
    val device: PlayerApiCommonDeviceFacts,
    val mode: PlayerApiStatusMode,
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
