/*
 * Three fit modes, each serialized under the lowercase string in its SerialName annotation.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LayoutPlaybackFit {
    @SerialName("cover")
    Cover,
    @SerialName("contain")
    Contain,
    @SerialName("stretch")
    Stretch,
}
