/*
 * Names six reasons an ad request was released or went unfilled; each is encoded by its lowercase
 * SerialName, not its Kotlin name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Why the request released/unfilled. */
@Serializable
enum class AdRequestReportReason {
    @SerialName("expired") Expired,
    @SerialName("late") Late,
    @SerialName("downloading") Downloading,
    @SerialName("failed") Failed,
    @SerialName("offline") Offline,
    @SerialName("unused") Unused,
}
