/*
 * A serializable record of three required strings (alg, keyId, value); decoding fails if any is
 * missing.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Signature(
    val alg: String,
    val keyId: String,
    val value: String,
)
