/*
 * Serializable report with a required status; every other field defaults to null, so input may
 * omit it.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ShellPageAppliedReport(
    val status: ShellPageAppliedReportStatus,

    val manifestHash: String? = null,

    val reason: String? = null,

    val stale: Boolean? = null,

    val notes: List<ShellPageAppliedReportNote>? = null,
)
