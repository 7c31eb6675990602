package ai.tornenix.shell

/**
 * Pairing that was there and gone. Distinct from [PairingUnavailable], where pairing never started.
 */
class PairingEnded(message: String) : Exception(message)
