/*
 * Lists the fit modes a prepared media item may request, each serialized under its lowercase name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PlayerApiHostMediaPrepareFit {
    @SerialName("cover")
    Cover,

    @SerialName("contain")
    Contain,

    @SerialName("stretch")
    Stretch,
}
