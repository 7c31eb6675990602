package tornenix.protocol

import kotlinx.serialization.Serializable

/** One ad request: released or unfilled, plus an optional reason. */
@Serializable
data class AdRequestReport(
    /** `released` or `unfilled`. */
    val outcome: AdRequestReportOutcome,
    /** Why it released/unfilled. */
    val reason: AdRequestReportReason? = null,
    val at: String,
    val decisionId: String? = null,
    val campaignId: String? = null,
)
