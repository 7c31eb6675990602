/*
 * Serializable reply carrying a PEM certificate chain, serial and timestamp strings.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class IdentityCsrReplyCertificate(
    val chainPem: String,
    val serial: String,
    val notAfter: String,
    val renewAfter: String,
)
