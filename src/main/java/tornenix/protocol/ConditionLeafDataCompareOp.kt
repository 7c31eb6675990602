/*
 * Lists the operators a data comparison can use; each constant is encoded by its SerialName
 * string, not by its Kotlin name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConditionLeafDataCompareOp {
    @SerialName("eq") Eq,
    @SerialName("ne") Ne,
    @SerialName("lt") Lt,
    @SerialName("lte") Lte,
    @SerialName("gt") Gt,
    @SerialName("gte") Gte,
    @SerialName("contains") Contains,
    @SerialName("changedWithin") ChangedWithin,
}
