package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RpcDeviceRecordParamsResolution {
    /**
     * The wire names differ from the constants because identifiers cannot start with a digit.
     */
    @SerialName("720p") V720p,
    @SerialName("1080p") V1080p,
    @SerialName("native") Native
}
