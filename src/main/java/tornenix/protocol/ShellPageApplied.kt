package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Reports that an update was applied, with the details in [report]. */
@Serializable
@SerialName("page.applied")
data class ShellPageApplied(val report: ShellPageAppliedReport) : ShellPage
