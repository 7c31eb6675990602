package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

/**
 * The reason a data series comes back empty.
 */
@Serializable
enum class DataSeriesMissing {
    /** The symbol is not recognized. */
    @SerialName("unknown-symbol") UnknownSymbol,
    /** Ticker valid, but not in the caller's subscription plan. */
    @SerialName("not-in-plan") NotInPlan,
    /** Plan permits it, but the data is unavailable. */
    @SerialName("unavailable") Unavailable
}
