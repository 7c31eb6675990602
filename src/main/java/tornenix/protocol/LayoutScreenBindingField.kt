/*
 * Lists the screen fields a LayoutScreenBinding can select, each serialized under its lower camel
 * case name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class LayoutScreenBindingField {
    /**
     * SerialName fixes the encoded text, so renaming a constant leaves the wire form unchanged.
     */
    @SerialName("name") Name,
    @SerialName("type") Type,
    @SerialName("tags") Tags,
    @SerialName("location") Location,
    @SerialName("site") Site,
    @SerialName("district") District,
    @SerialName("region") Region,
    @SerialName("organization") Organization,
    @SerialName("path") Path,
    @SerialName("timeZone") TimeZone,
    @SerialName("fields") Fields,
}
