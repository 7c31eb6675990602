/*
 * Lists the four candle intervals, each serialized under its short SerialName string.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

/**
 * User-selectable candle interval.
 */
@Serializable
enum class DataSeriesInterval {
    /**
     * Encoded and decoded as "5min", not as the constant name "V5min".
     */
    @SerialName("5min") V5min,
    @SerialName("30min") V30min,
    @SerialName("1day") V1day,
    @SerialName("1week") V1week
}
