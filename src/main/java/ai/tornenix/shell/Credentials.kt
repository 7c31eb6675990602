package ai.tornenix.shell

import java.security.PrivateKey
import java.security.cert.X509Certificate

/**
 * Device credentials: an optional signing [key] with its certificate
 * [chain], and an optional bearer [token].
 */
public class Credentials(
  public val key: PrivateKey?,
  public val chain: List<X509Certificate>,
  public val token: String? = null,
)
