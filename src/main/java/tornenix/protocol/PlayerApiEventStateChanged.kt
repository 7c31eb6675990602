/*
 * Event payload serialized under the name "state.changed", holding the current and previous
 * PlayerApiStatusState plus a PlayerApiCommonBy value.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("state.changed")
public data class PlayerApiEventStateChanged(
    override val seq: Long,
    override val at: String,
    val state: PlayerApiStatusState,
    val previous: PlayerApiStatusState,
    val by: PlayerApiCommonBy,
) : PlayerApiEvent
