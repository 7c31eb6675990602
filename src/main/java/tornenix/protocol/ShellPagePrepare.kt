/*
 * Tagged "page.prepare" in serialized form: an id plus a list of blob strings.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("page.prepare")
data class ShellPagePrepare(val id: Long, val blobs: List<String>) : ShellPage
