/*
 * Names the two ad request outcomes, encoded as the lowercase strings released and unfilled.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Released or unfilled. */
@Serializable
enum class AdRequestReportOutcome {
    @SerialName("released") Released,
    @SerialName("unfilled") Unfilled,
}
