package ai.tornenix.shell

/** The backend answered a certificate request with an error, or with no certificate. */
class CertificateRefused(val code: String, message: String) : Exception(message)
