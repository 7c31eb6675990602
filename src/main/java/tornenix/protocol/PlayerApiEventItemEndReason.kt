/*
 * Enumerates the reasons an item-end event reports for an item ending.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PlayerApiEventItemEndReason {
    /**
     * SerialName fixes each wire string, so renaming a constant keeps its encoded value.
     */
    @SerialName("completed") Completed,
    @SerialName("skipped") Skipped,
    @SerialName("stopped") Stopped,
    @SerialName("error") Error,
    @SerialName("replaced") Replaced,
    @SerialName("finished") Finished,
}
