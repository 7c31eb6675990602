package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * params, changeSetId and timeoutMs default to null, so input may omit them; decoding fails if any
 * other field is missing.
 */
@Serializable
data class EnvelopeRequest(
  /** Protocol version. */
  override val v: Long,
  /** Correlation id. */
  val id: String,
  /** The tenant this message belongs to. */
  val tenantId: String,
  /** The API method being called. */
  val method: String,
  /** Method-specific parameters. */
  val params: JsonObject? = null,
  val from: EnvelopeRequestFrom,
  /** The ChangeSet this request belongs to, if any. */
  val changeSetId: String? = null,
  /** Timeout for this request, in milliseconds. */
  val timeoutMs: Long? = null,
  val sentAt: String,
) : Envelope
