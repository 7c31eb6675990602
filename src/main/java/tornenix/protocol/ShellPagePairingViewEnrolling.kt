package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Enrolling view: the node being enrolled and, optionally, its organization. */
@Serializable
@SerialName("enrolling")
data class ShellPagePairingViewEnrolling(
    val nodeName: String,
    val organization: String? = null,
) : ShellPagePairingView
