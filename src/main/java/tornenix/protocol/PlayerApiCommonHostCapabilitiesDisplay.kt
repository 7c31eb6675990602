/*
 * Serializable display capability flags: power and brightness required, rotation optional and null
 * when missing.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class PlayerApiCommonHostCapabilitiesDisplay(
    public val power: Boolean,
    public val brightness: Boolean,
    public val rotation: Boolean? = null,
)
