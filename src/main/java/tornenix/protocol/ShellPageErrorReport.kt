/*
 * Serializable ShellPage variant with serial name "page.error", carrying one envelope string.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("page.error")
data class ShellPageErrorReport(
    val envelope: String,
) : ShellPage
