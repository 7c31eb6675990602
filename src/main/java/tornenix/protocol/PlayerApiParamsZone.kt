package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Zone.
 */
@Serializable
data class PlayerApiParamsZone(val zone: String? = null)
