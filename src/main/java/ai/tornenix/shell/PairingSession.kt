package ai.tornenix.shell

import io.nats.client.Connection
import tornenix.protocol.PairingReplyPairing

/** A pairing in hand: its id, the device key, the reply, and the connection it runs over. */
class PairingSession(
    val pairingId: String,
    val key: DeviceKey,
    val reply: PairingReplyPairing,
    val nc: Connection,
    val network: () -> String?,
)
