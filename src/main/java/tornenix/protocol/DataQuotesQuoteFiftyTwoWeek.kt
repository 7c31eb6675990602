/*
 * Serializable low/high Double pair; construction checks no ordering between them.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DataQuotesQuoteFiftyTwoWeek(val low: Double, val high: Double)
