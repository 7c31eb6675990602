package tornenix.protocol

import kotlinx.serialization.Serializable

/** Eddystone-specific identifier configuration. */
@Serializable
data class SensorMapBeaconEddystone(
    val namespace: String,
    val instance: String? = null,
)
