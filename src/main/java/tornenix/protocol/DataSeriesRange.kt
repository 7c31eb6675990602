/*
 * Lists the six lookback depths, each serialized under its SerialName string.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

/**
 * Navigable lookback depth.
 */
@Serializable
enum class DataSeriesRange {
    /**
     * Decoding rejects any string not named in these annotations.
     */
    @SerialName("1d") V1d,
    @SerialName("5d") V5d,
    @SerialName("1m") V1m,
    @SerialName("6m") V6m,
    @SerialName("1y") V1y,
    @SerialName("5y") V5y
}
