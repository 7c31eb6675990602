package ai.tornenix.shell

/** Pairing could not start. */
class PairingUnavailable(message: String, val code: String, val network: String) : Exception(message)
