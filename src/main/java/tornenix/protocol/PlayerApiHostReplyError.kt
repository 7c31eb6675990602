package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Application error reported for a player request.
 *
 * @property code application error category for the request that failed.
 * @property message developer-readable error detail.
 */
@Serializable
public data class PlayerApiHostReplyError(
    public val code: PlayerApiHostReplyErrorCode,
    public val message: String,
)
