/*
 * Holds a symbol's data points for a range, plus optional market details, as a
 * kotlinx.serialization value.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Decoding requires only symbol and range; every other property defaults to null when absent.
 */
@Serializable
data class DataSeries(
    val symbol: String,
    val range: DataSeriesRange,
    val interval: DataSeriesInterval? = null,
    val exchange: String? = null,
    val mic: String? = null,
    val currency: String? = null,
    val type: String? = null,
    val timeZone: String? = null,
    val marketOpen: Boolean? = null,
    val previousClose: Double? = null,
    val points: List<DataSeriesPoint>? = null,
    val missing: DataSeriesMissing? = null,
)
