package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Enrollment data handed to a new node: where to pair, the token to present, and the node's
 * identity, plus optional organization, tags and network settings.
 */
@Serializable
data class DeploymentFile(
    /** Schema version. */
    val v: Long,

    /** Control-plane URL to pair with. */
    val pairingUrl: String,

    /** Enrollment token. */
    val enrollmentToken: String,

    /** Optional. Organization to enroll into. */
    val organization: String? = null,

    /** Name that the new node should advertise. */
    val nodeName: String,

    /** Optional tags applied to the node at enrollment. */
    val tags: List<String>? = null,

    /** Optional network settings for the node. */
    val network: DeploymentFileNetwork? = null,

    /** When this file was issued. */
    val issuedAt: String,

    /** When this file expires. */
    val expiresAt: String,
)
