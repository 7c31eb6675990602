/*
 * Sort direction, written in serialized form as the strings asc and desc.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LayoutAppElementBindingSortOrder {
    @SerialName("asc") Asc,
    @SerialName("desc") Desc,
}
