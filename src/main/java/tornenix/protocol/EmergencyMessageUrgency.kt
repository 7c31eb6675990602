package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Encoded by constant name, so renaming a constant breaks already serialized messages.
 */
@Serializable
enum class EmergencyMessageUrgency {
    /**
     * Responsive action should be taken immediately
     */
    Immediate,

    /**
     * Responsive action should be taken soon
     */
    Expected,

    /**
     * Responsive action should be taken in the future
     */
    Future,

    /**
     * Response is no longer required
     */
    Past,

    /**
     * Urgency not known
     */
    Unknown
}
