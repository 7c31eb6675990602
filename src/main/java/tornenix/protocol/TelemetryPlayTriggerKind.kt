/*
 * Enum of seven trigger sources, each encoded as the lowercase string given in its SerialName
 * annotation.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Which source started the play. */
@Serializable
public enum class TelemetryPlayTriggerKind {
    @SerialName("serial")
    Serial,

    @SerialName("gpio")
    Gpio,

    @SerialName("ble")
    Ble,

    @SerialName("event")
    Event,

    @SerialName("time")
    Time,

    @SerialName("emergency")
    Emergency,

    /**
     * The wire string comes from this annotation, not from the Kotlin constant name.
     */
    @SerialName("audience")
    Audience,
}
