/*
 * Lists the field binding formats, each written in JSON as its lowercase name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class LayoutFieldBindingFormat {
    /**
     * SerialName fixes the JSON text, so renaming the constant keeps the wire format.
     */
    @SerialName("text")
    Text,

    @SerialName("date")
    Date,

    @SerialName("currency")
    Currency,

    @SerialName("truncate")
    Truncate,
}
