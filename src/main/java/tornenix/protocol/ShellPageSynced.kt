/*
 * Serializable page message, tagged "page.synced" in JSON, carrying a numeric id and an applied
 * report.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("page.synced")
@Serializable
data class ShellPageSynced(
    val id: Long,
    val report: ShellPageAppliedReport,
) : ShellPage
