package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * One OHLC bar. `volume` is optional and omitted (`null`) when absent.
 */
@Serializable
data class DataSeriesPoint(
    val time: String,
    val open: Double,
    val high: Double,
    val low: Double,
    val close: Double,
    val volume: Double? = null
)
