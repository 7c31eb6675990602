/*
 * Holds a switched flag and an optional manifest string; decoding input that lacks manifest yields
 * null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RpcPlayerSyncResult(val switched: Boolean, val manifest: String? = null)
