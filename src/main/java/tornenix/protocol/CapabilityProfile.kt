package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A device's capability profile.
 */
@Serializable
data class CapabilityProfile(
    /**
     * Device type identifier.
     */
    @SerialName("deviceType")
    val deviceType: String,

    @SerialName("class")
    val `class`: CapabilityProfileClass? = null,

    @SerialName("availability")
    val availability: CapabilityProfileAvailability? = null,

    @SerialName("liveness")
    val liveness: CapabilityProfileLiveness? = null,

    @SerialName("rendering")
    val rendering: List<CapabilityProfileRendering>,

    @SerialName("videoCodecs")
    val videoCodecs: List<CapabilityProfileVideoCodec>? = null,

    @SerialName("maxResolution")
    val maxResolution: CapabilityProfileMaxResolution? = null,

    @SerialName("orientations")
    val orientations: List<CapabilityProfileOrientation>? = null,

    @SerialName("touch")
    val touch: Boolean? = null,

    @SerialName("audio")
    val audio: Boolean? = null,

    @SerialName("colorPalette")
    val colorPalette: CapabilityProfileColorPalette? = null,

    /**
     * Wake interval, in seconds.
     */
    @SerialName("wakeIntervalS")
    val wakeIntervalS: Long? = null,

    @SerialName("peripherals")
    val peripherals: CapabilityProfilePeripherals? = null,

    @SerialName("inference")
    val inference: CapabilityProfileInference? = null,

    @SerialName("controlChannel")
    val controlChannel: CapabilityProfileControlChannel,

    /**
     * Telemetry this device emits.
     */
    @SerialName("telemetry")
    val telemetry: List<String>? = null,

    @SerialName("layouts")
    val layouts: CapabilityProfileLayouts? = null
)
