/*
 * Serializable event reporting a device job's state for one request and method, with optional
 * progress, result or error.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Progress, result and error default to null when absent from decoded input.
 */
@Serializable
data class DeviceJobEvent(
    val v: Long,
    val jobId: String,
    val requestId: String,
    val method: String,
    val state: DeviceJobEventState,
    val at: String,
    val progress: DeviceJobEventProgress? = null,
    @Serializable(with = JsonValueKeepNull::class)
    val result: JsonElement? = null,
    val error: DeviceJobEventError? = null,
)
