/*
 * Serializable message tagged host.serialWrite, carrying lines for a named port; an omitted gapMs
 * decodes as null.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("host.serialWrite")
data class PlayerApiHostSerialWrite(
  val id: Long,
  val port: String,
  val lines: List<String>,
  val gapMs: Long? = null,
) : PlayerApiHost
