package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Applied report statuses. Serialized in lowercase English.
 */
@Serializable
enum class ShellPageAppliedReportStatus {
    /**
     * Wire names are pinned here, so renaming a constant keeps the serialized form.
     */
    @SerialName("applied")
    Applied,
    @SerialName("unchanged")
    Unchanged,
    @SerialName("rejected")
    Rejected,
}
