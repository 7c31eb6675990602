/*
 * A ShellPage holding only an id, serialized under the type name "page.saved".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("page.saved")
data class ShellPageSaved(val id: Long) : ShellPage
