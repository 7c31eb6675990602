package ai.tornenix.shell

import java.security.SecureRandom

/// W3C trace context handling for the shell.
object Trace {
  private val rng = SecureRandom()
  private val HEX2 = Regex("^[0-9a-f]{2}$")
  private val HEX32 = Regex("^[0-9a-f]{32}$")
  private val HEX16 = Regex("^[0-9a-f]{16}$")
  private val ZEROS = Regex("^0+$")
  data class Parent(val traceId: String, val parentId: String, val sampled: Boolean)

  /// A strict W3C `traceparent` parse; null on any malformed or invalid value.
  fun parse(traceparent: String?): Parent? {
    if (traceparent == null) return null
    val parts = traceparent.trim().split("-")
    if (parts.size < 4) return null
    val (version, traceId, parentId, flags) = listOf(parts[0], parts[1], parts[2], parts[3])
    if (!HEX2.matches(version) || version == "ff") return null
    // Version 00 allows exactly four fields; a higher version may carry extra fields, which are
    // ignored.
    if (version == "00" && parts.size != 4) return null
    if (!HEX32.matches(traceId) || ZEROS.matches(traceId)) return null
    if (!HEX16.matches(parentId) || ZEROS.matches(parentId)) return null
    if (!HEX2.matches(flags)) return null
    // Only bit 0, the sampled flag, counts; flags 03 gives sampled true.
    return Parent(traceId, parentId, (flags.toInt(16) and 1) == 1)
  }

  /// The fresh child traceparent: inherit trace_id, mint a fresh span id,
  /// echo the inbound sampled flag; a missing or invalid parent yields null.
  fun child(traceparent: String?): String? {
    val p = parse(traceparent) ?: return null
    return "00-${p.traceId}-${span()}-${if (p.sampled) "01" else "00"}"
  }

  private fun span(): String {
    while (true) {
      val b = ByteArray(8)
      rng.nextBytes(b)
      // An all-zero span id is invalid in traceparent, so draw again until some byte is nonzero.
      if (b.any { it.toInt() != 0 }) return b.joinToString("") { "%02x".format(it) }
      }
  }
}
