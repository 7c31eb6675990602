package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// { type:"page.pairing", id }
@SerialName("page.pairing")
@Serializable
public data class ShellPagePairingRequest(
    public val id: Long,
) : ShellPage
