/*
 * Text case transforms serialized by lowercase name; None is the explicit value "none", not an
 * absent field.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LayoutTextStyleTransform {
    @SerialName("none") None,
    @SerialName("uppercase") Uppercase,
    @SerialName("lowercase") Lowercase,
    @SerialName("capitalize") Capitalize
}
