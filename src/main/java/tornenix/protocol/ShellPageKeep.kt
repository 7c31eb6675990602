/*
 * Wraps required saved content as a ShellPage serialized under the name page.keep.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("page.keep")
@Serializable
data class ShellPageKeep(
    val content: ShellPageSavedContent,
) : ShellPage
