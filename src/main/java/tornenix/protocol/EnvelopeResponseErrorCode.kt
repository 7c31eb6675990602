package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Stable, machine-readable error codes carried on failing responses.
 *
 * serialNames are the lowercase-with-underscores wire values.
 */
@Serializable
enum class EnvelopeResponseErrorCode {
    /**
     * Only these serialNames reach the wire. Renaming a constant keeps the format; changing a
     * serialName changes it.
     */
    @SerialName("invalid_params")
    InvalidParams,

    @SerialName("not_found")
    NotFound,

    @SerialName("not_authorized")
    NotAuthorized,

    @SerialName("unsupported")
    Unsupported,

    @SerialName("busy")
    Busy,

    @SerialName("timeout")
    Timeout,

    @SerialName("internal")
    Internal,
}
