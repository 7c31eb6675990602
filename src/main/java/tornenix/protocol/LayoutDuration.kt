package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * A duration expressed in the protocol's `kind`-discriminated shape.
 *
 * Durations are either a fixed millisecond count (`fixed`), `auto`,
 * or `untilPlaylistEnds` (tied to a named element).
 *
 * Durations are structured JSON, not bare ints; the kind tag is carried
 * in the `kind` property, so `{"kind":"fixed","ms":250}` is the wire shape.
 */
@Serializable
@JsonClassDiscriminator("kind")
sealed interface LayoutDuration
