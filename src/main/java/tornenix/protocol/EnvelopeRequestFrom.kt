package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * `from` on a request envelope.
 *
 * - `principal` names the actor that issued the envelope.
 * - `onBehalfOf`, when present, names the actor the principal is acting for.
 * - `via`, when present, names the hop that relayed the envelope.
 *
 * `onBehalfOf` and `via` are optional and are omitted from the wire when null.
 */
@Serializable
public data class EnvelopeRequestFrom(
    val principal: String,
    val onBehalfOf: String? = null,
    val via: String? = null,
)
