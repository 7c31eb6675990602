/*
 * Serializable note pairing an enum code with required free-text detail.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable data class ShellPageAppliedReportNote(
    val code: ShellPageAppliedReportNoteCode,
    val detail: String,
)
