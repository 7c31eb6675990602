/*
 * The fixed set of sources an ad decision can come from, each mapped to one serialized string.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AdDecisionDecisionSource {
    @SerialName("sponsorship")
    Sponsorship,
    @SerialName("guaranteed")
    Guaranteed,
    @SerialName("programmatic")
    Programmatic,
    /**
     * Serialized in camelCase as "nonGuaranteed", unlike the other lowercase single-word values.
     */
    @SerialName("nonGuaranteed")
    NonGuaranteed,
    @SerialName("house")
    House,
}
