/*
 * Holds TLS material as inline PEM text or file paths, preferring inline text and reading a file
 * only when no inline value is set.
 */
package ai.tornenix.shell

import java.io.File
import kotlinx.serialization.Serializable

@Serializable
data class TlsConfig(
  val caFile: String? = null,
  val ca: String? = null,
  val certFile: String? = null,
  val keyFile: String? = null,
  val cert: String? = null,
  val key: String? = null,
) {
  /**
   * With ca and caFile both null, the !! throws a NullPointerException.
   */
  fun trustPem(): String = ca ?: File(caFile!!).readText()
  /**
   * Null only when both the inline value and its path are null; the key method works the same way.
   */
  fun developmentCertPem(): String? = cert ?: certFile?.let { File(it).readText() }
  fun developmentKeyPem(): String? = key ?: keyFile?.let { File(it).readText() }
  }
