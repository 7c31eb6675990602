package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Resolves a player request.
 *
 * The [id] allows the player to match this reply with the original request. [result] carries a
 * method-specific value and is written through [JsonValueKeepNull].
 *
 * @property id identifier copied from the player request being resolved.
 * @property result method-specific result, when the request succeeds.
 * @property error application error, when the request fails.
 */
@SerialName("host.reply")
@Serializable
public data class PlayerApiHostReply(
    public val id: Long,
    public val result: @Serializable(with = JsonValueKeepNull::class) JsonElement? = null,
    public val error: PlayerApiHostReplyError? = null,
) : PlayerApiHost
