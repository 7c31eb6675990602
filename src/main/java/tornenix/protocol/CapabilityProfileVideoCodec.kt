/*
 * Lists four video codecs, each read and written as its lowercase string.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CapabilityProfileVideoCodec {
    @SerialName("h264")
    H264,
    @SerialName("hevc")
    Hevc,
    @SerialName("vp9")
    Vp9,
    @SerialName("av1")
    Av1,
}
