/*
 * Models one quote as a kotlinx-serializable data class: symbol, price, marketOpen, time and stale
 * have no defaults, so decoding fails without them, while every other field falls back to null
 * when absent.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * With a default Json setup, fields still holding their null default are left out when encoding.
 */
@Serializable
data class DataQuotesQuote(
  val symbol: String,
  val name: String? = null,
  val exchange: String? = null,
  val mic: String? = null,
  val currency: String? = null,
  val price: Double,
  val change: Double? = null,
  val percentChange: Double? = null,
  val open: Double? = null,
  val high: Double? = null,
  val low: Double? = null,
  val previousClose: Double? = null,
  val volume: Double? = null,
  val averageVolume: Double? = null,
  val fiftyTwoWeek: DataQuotesQuoteFiftyTwoWeek? = null,
  val marketOpen: Boolean,
  val time: String,
  val stale: Boolean,
)
