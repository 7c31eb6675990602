/*
 * The closed set of media types a bought creative may declare.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AdDecisionDecisionCreativeBoughtMimeType {
    /**
     * SerialName makes each JSON value the MIME string rather than the Kotlin constant name.
     */
    @SerialName("image/jpeg")
    ImageJpeg,
    @SerialName("image/png")
    ImagePng,
    @SerialName("image/webp")
    ImageWebp,
    @SerialName("video/mp4")
    VideoMp4,
}
