/*
 * Pairs an attestation format name with its evidence string, compared by value.
 */
package ai.tornenix.shell

data class Attestation(val format: String, val evidence: String)
