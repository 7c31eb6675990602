package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the lowercase SerialName strings appear in serialized form, so renaming constants keeps the
 * format.
 */
@Serializable
enum class ConditionLeafSerialMode {
    /** Continuous boolean: true while the underlying state holds. */
    @SerialName("state")
    State,

    /** Discrete event: the next arrival of a matching event. */
    @SerialName("trigger")
    Trigger,
}
