/*
 * The kinds a slot value can take, each serialized as its lowercase SerialName string.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AppDefinitionSlotsValueType {
    /**
     * The wire form comes from SerialName, so renaming an entry leaves encoded data unchanged.
     */
    @SerialName("text") Text,
    @SerialName("number") Number,
    @SerialName("currency") Currency,
    @SerialName("date") Date,
    @SerialName("datetime") Datetime,
    @SerialName("image") Image,
    @SerialName("url") Url,
    @SerialName("boolean") Boolean,
}
