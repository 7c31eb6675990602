/*
 * Serializable wrapper around one required jobId string with no default, so decoding fails when it
 * is missing.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RpcJobStatusParams(
  val jobId: String
)
