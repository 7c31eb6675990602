package tornenix.protocol

import kotlinx.serialization.Serializable

/** Arguments for playing an item. */
@Serializable
data class PlayerApiParamsPlayItem(
    val item: ItemRef,
    // name of the zone to play the item into, or null if not given
    val zone: String? = null,
)
