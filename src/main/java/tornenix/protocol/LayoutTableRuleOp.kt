/*
 * Enumerates the operators a filter rule's op key may hold; each is read and written in JSON under
 * the lowercase name in its SerialName.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LayoutTableRuleOp {
    @SerialName("eq")
    Eq,
    @SerialName("ne")
    Ne,
    @SerialName("lt")
    Lt,
    @SerialName("lte")
    Lte,
    @SerialName("gt")
    Gt,
    @SerialName("gte")
    Gte,
    @SerialName("contains")
    Contains,
}
