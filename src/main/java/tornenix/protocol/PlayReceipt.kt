/*
 * Serializable receipt record whose four fields are all required, since none has a default.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PlayReceipt(
    val v: Long,
    val batchId: String,
    val received: Long,
    val chainBroken: Boolean,
)
