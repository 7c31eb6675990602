/*
 * Serializable progress of a device job, given as two counts: done and total.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class DeviceJobEventProgress(
    public val done: Long,
    public val total: Long,
)
