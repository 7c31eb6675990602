/*
 * Enum of six end reasons, each written to and read from the wire as the lowercase string in its
 * SerialName annotation.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Why the play ended. */
@Serializable
public enum class TelemetryPlayReason {
    /**
     * The serialized form is fixed here, so renaming a Kotlin constant leaves existing data
     * readable.
     */
    @SerialName("completed")
    Completed,

    @SerialName("skipped")
    Skipped,

    @SerialName("stopped")
    Stopped,

    @SerialName("error")
    Error,

    @SerialName("replaced")
    Replaced,

    @SerialName("finished")
    Finished,
}
