/*
 * Serializable value pairing a format string with an evidence string.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PairingRequestAttestation(val format: String, val evidence: String)
