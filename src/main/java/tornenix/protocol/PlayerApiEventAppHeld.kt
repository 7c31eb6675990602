/*
 * Serializable player API event tagged app.held; app defaults to null, so decoded input may omit
 * it.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("app.held")
public data class PlayerApiEventAppHeld(
    override val seq: Long,
    override val at: String,
    val item: ItemRef,
    val app: String? = null,
    val hangs: Long,
) : PlayerApiEvent
