/*
 * Serializable status state plus an optional held status, which decodes as null when the field is
 * absent.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PlayerApiResultsState(
    val state: PlayerApiStatusState,
    val held: PlayerApiStatusHeld? = null,
)
