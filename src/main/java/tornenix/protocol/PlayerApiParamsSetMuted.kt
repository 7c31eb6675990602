/*
 * kotlinx serialization payload holding one Boolean, encoded under the key muted.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class PlayerApiParamsSetMuted(val muted: Boolean)
