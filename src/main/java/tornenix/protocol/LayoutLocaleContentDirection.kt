/*
 * Text direction for a locale, encoded and decoded as the lowercase strings "ltr" and "rtl".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LayoutLocaleContentDirection {
    @SerialName("ltr") Ltr,
    @SerialName("rtl") Rtl
}
