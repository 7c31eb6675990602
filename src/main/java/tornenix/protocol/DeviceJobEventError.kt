/*
 * Serializable job event error: a typed code plus readable message.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DeviceJobEventError(
    val code: DeviceJobEventErrorCode,
    val message: String,
)
