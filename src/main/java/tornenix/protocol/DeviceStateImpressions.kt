package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * On-device measurement config. `mode` is required; `demographics` is
 * optional and defaults to null when absent.
 */
@Serializable
data class DeviceStateImpressions(
    val mode: DeviceStateImpressionsMode,
    val demographics: Boolean? = null,
)
