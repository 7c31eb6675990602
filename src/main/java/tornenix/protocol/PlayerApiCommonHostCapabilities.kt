/*
 * Serializable host capability record: audio flag required, volume optional and null when absent,
 * display flags nested separately.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class PlayerApiCommonHostCapabilities(
    public val audio: Boolean,
    public val volume: Boolean? = null,
    public val display: PlayerApiCommonHostCapabilitiesDisplay,
)
