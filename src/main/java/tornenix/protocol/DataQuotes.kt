/*
 * Serializable pair of required lists holding returned quotes alongside entries reported missing.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DataQuotes(val quotes: List<DataQuotesQuote>, val missing: List<DataQuotesMissing>)
