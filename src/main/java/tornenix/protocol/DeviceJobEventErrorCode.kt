/*
 * Failure reasons a device job event can carry, each with its own serialized name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class DeviceJobEventErrorCode {
    /**
     * The serialized form is the SerialName text, not the Kotlin constant name.
     */
    @SerialName("verify_failed") VerifyFailed,
    @SerialName("fetch_failed") FetchFailed,
    @SerialName("upload_failed") UploadFailed,
    @SerialName("expired") Expired,
    @SerialName("interrupted") Interrupted,
    @SerialName("internal") Internal,
}
