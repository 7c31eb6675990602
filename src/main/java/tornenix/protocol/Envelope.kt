/*
 * Versioned protocol message interface whose serialization is delegated to EnvelopeSerializer.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable(with = EnvelopeSerializer::class)
interface Envelope {
    /** Protocol version. */
    val v: Long

    companion object
}
