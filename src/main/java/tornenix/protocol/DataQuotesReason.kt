/*
 * Three serializable reasons; each encodes as its hyphenated SerialName string, not the Kotlin
 * constant name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class DataQuotesReason {
    @SerialName("unknown-symbol")
    UnknownSymbol,

    @SerialName("not-in-plan")
    NotInPlan,

    @SerialName("unavailable")
    Unavailable,
}
