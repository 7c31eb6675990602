/*
 * Lists the comparison operators a weather condition can apply, encoded in JSON as the short
 * SerialName strings.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConditionLeafWeatherOp {
    @SerialName("eq") Eq,
    @SerialName("ne") Ne,
    @SerialName("lt") Lt,
    @SerialName("lte") Lte,
    @SerialName("gt") Gt,
    @SerialName("gte") Gte,
    @SerialName("in") In,
}
