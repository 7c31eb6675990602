/*
 * Defines a serializable condition leaf with three optional fields; omitted keys decode to null.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This serial name identifies the class when a ConditionLeaf is serialized polymorphically.
 */
@Serializable @SerialName("play.history")
data class ConditionLeafPlayHistory(
    val everyNthLoop: Long? = null, val notAfter: String? = null, val maxPerHour: Long? = null,
) : ConditionLeaf
