/*
 * Holds one restarting flag as a result type that kotlinx.serialization can encode and decode.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RpcPlayerRestartResult(val restarting: Boolean)
