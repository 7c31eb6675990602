/*
 * Serializable pairing of a symbol string with its DataQuotesReason value.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DataQuotesMissing(val symbol: String, val reason: DataQuotesReason)
