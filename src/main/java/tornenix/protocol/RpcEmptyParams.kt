/*
 * Serializable singleton with no properties, so it is encoded without any fields.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data object RpcEmptyParams
