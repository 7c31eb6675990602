/*
 * Serializable ShellPage variant with serial name "page.emergency", carrying three separate string
 * lists: held, shown and refused.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("page.emergency")
data class ShellPageEmergencyReport(
    val held: List<String>,
    val shown: List<String>,
    val refused: List<String>,
) : ShellPage
