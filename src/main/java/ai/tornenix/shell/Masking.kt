/*
 * Runs regex replacements in a fixed order, each on the previous result: URLs first, so userinfo
 * is already "[user]@" when the e-mail pass runs, then tokens, e-mail, IPv6 before IPv4, MAC
 * addresses and home paths. IP matches are parsed into octets or 16-bit groups and replaced only
 * when they fall outside private, loopback, link-local, multicast and similar reserved ranges.
 */
package ai.tornenix.shell

/**
 * Redacts URL paths, queries and fragments, tokens, e-mail addresses, public IP
 * addresses, MAC addresses and home directories from text.
 */
object Masking {

    fun mask(text: String): String {
        var out = text
        out = URL.replace(out) { maskUrl(it) }
        out = JWT.replace(out, "[token]")
        out = BEARER.replace(out) { "${it.groupValues[1]} [token]" }
        out = EMAIL.replace(out) { maskEmail(it) }
        out = V6.replace(out) { maskV6(it) }
        out = V4.replace(out) { maskV4(it) }
        out = MAC.replace(out, "[mac]")
        out = HOME.replace(out, "[home]")
        return out
    }

    private fun maskUrl(m: MatchResult): String {
        val scheme = m.groupValues[1]
        val authority = m.groupValues[2]
        val path = m.groupValues[3]
        val query = m.groups[4]?.value
        val fragment = m.groups[5]?.value
        // The last '@' splits userinfo from host; -1 leaves the whole authority as the host.
        val at = authority.lastIndexOf('@')
        val hostPort = authority.substring(at + 1)
        val close = hostPort.indexOf(']')
        val host = if (hostPort.startsWith("["))
            hostPort.substring(1, if (close > 0) close else hostPort.length)
        else PORT.replace(hostPort, "")
        val lower = host.lowercase()
        // The dot prefix keeps a name like "xvendor.example" from matching a kept domain.
        val kept = lower in KEPT_HOSTS || KEPT_DOMAINS.any { lower == it || lower.endsWith(".$it") } ||
            isKeptAddress(lower)
        val userinfo = if (at >= 0) "[user]@" else ""
        val segs = if (kept || path == "" || path == "/") path else "/[path]"
        val qs = query?.let { if (it.length > 1) "?[query]" else it } ?: ""
        val fr = fragment?.let { if (it.length > 1) "#[fragment]" else it } ?: ""
        return scheme + userinfo + hostPort + segs + qs + fr
    }

    private val KEPT_DOMAINS = listOf("vendor.example", "vendor-app.example")
    private val KEPT_HOSTS = listOf(
        "appassets.androidplatform.net",
        "localhost",
    )

    /**
     * Whitespace class body, including non-breaking and other Unicode spaces, spliced into
     * character classes so any of them ends a match.
     */
    private const val WS = """\s\u00A0\u1680\u2000-\u200A\u2028\u2029\u202F\u205F\u3000\uFEFF"""

    /**
     * The lookbehind skips schemes glued to a longer word such as git+https; the groups are
     * scheme, authority, path, query and fragment.
     */
    private val URL = Regex(
        "(?<![A-Za-z0-9+.-])((?:https?|wss?)://)([^${WS}/?#\"'<>]*)([^${WS}?#\"'<>]*)(\\?[^${WS}#\"'<>]*)?(#[^${WS}\"'<>]*)?",
        RegexOption.IGNORE_CASE,
    )

    private val JWT = Regex("(?<![A-Za-z0-9_-])eyJ[A-Za-z0-9_-]+\\.eyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]*")

    private val BEARER = Regex(
        "(?<![A-Za-z])(bearer)[${WS}]+[A-Za-z0-9._~+/=-]+",
        RegexOption.IGNORE_CASE,
    )

    private val EMAIL = Regex("(?<![A-Za-z0-9._%+-])[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)+")

    /**
     * The lookbehinds leave numbers after a letter and slash, or after "version", alone, and the
     * lookahead rejects a fifth dotted number.
     */
    private val V4 = Regex("(?<![0-9A-Za-z.]|[A-Za-z]/|[Vv]ersion[ =:/]?)(?:[0-9]{1,3}\\.){3}[0-9]{1,3}(?![0-9A-Za-z]|\\.[0-9])")

    private val V6 = Regex(
        "(?<![0-9A-Za-z:.])(?:(?:[0-9A-Fa-f]{1,4}:){6}(?:[0-9]{1,3}\\.){3}[0-9]{1,3}|(?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4}){0,5})?::(?:[0-9A-Fa-f]{1,4}:){0,5}(?:[0-9]{1,3}\\.){3}[0-9]{1,3}|(?:[0-9A-Fa-f]{1,4}:){7}[0-9A-Fa-f]{1,4}|(?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4}){0,6})?::(?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4}){0,6})?)(?:%[0-9A-Za-z]+)?(?![0-9A-Za-z:]|\\.[0-9])"
    )

    /**
     * The backreference requires one separator throughout, so aa:bb-cc:dd:ee:ff does not match.
     */
    private val MAC = Regex("(?<![0-9A-Fa-f:-])[0-9A-Fa-f]{2}([:-])(?:[0-9A-Fa-f]{2}\\1){4}[0-9A-Fa-f]{2}(?![0-9A-Fa-f:-])")

    /**
     * Only the user segment is replaced: /Users/name/docs becomes [home]/docs. Windows drive paths
     * are matched too.
     */
    private val HOME = Regex("(?<![A-Za-z0-9_.-])/(?:home|Users)/[^/\\\\\"'<>\\r\\n]+|(?<![A-Za-z0-9_])[A-Za-z]:[\\\\/][Uu]sers[\\\\/][^/\\\\\"'<>\\r\\n]+")

    private val PORT = Regex(":[0-9]*$")
    private val V4_LITERAL = Regex("^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}$")
    private val LETTERS = Regex("^[A-Za-z]{2,}$")
    private val V4_TAIL = Regex("^(.*:)((?:[0-9]{1,3}\\.){3}[0-9]{1,3})$")
    private val HEXTET = Regex("^[0-9A-Fa-f]{1,4}$")

    private fun maskEmail(m: MatchResult): String {
        val tld = m.value.substring(m.value.lastIndexOf('.') + 1)
        return if (LETTERS.matches(tld)) "[email]" else m.value
    }

    private fun maskV6(m: MatchResult): String = if (isMaskedV6(m.value)) "[ip]" else m.value
    private fun maskV4(m: MatchResult): String = if (isMaskedV4(m.value)) "[ip]" else m.value

    private fun isKeptAddress(host: String): Boolean {
        if (V4_LITERAL.matches(host)) {
            v4Octets(host) ?: return false
            return !isMaskedV4(host)
        }
        if (!host.contains(':')) return false
        v6Hextets(host) ?: return false
        return !isMaskedV6(host)
    }

    private fun v4Octets(s: String): List<Int>? {
        val parts = s.split(".").map { it.toIntOrNull() }
        if (parts.size != 4) return null
        if (parts.any { it == null || it > 255 }) return null
        return parts.filterNotNull()
    }

    private fun isMaskedV4(s: String): Boolean {
        val o = v4Octets(s) ?: return false
        val (a, b) = o
        return !(a == 0 || a == 10 || a == 127 || a >= 224) &&
            !(a == 100 && (b and 0xc0) == 0x40) &&
            !(a == 169 && b == 254) &&
            !(a == 172 && (b and 0xf0) == 0x10) &&
            !(a == 192 && b == 168)
    }

    /**
     * Expands to eight 16-bit groups: a zone is stripped, a dotted tail becomes two groups, and
     * '::' is filled with zeros, so fe80::1 gives fe80, six zeros, then 1.
     */
    private fun v6Hextets(s: String): List<Int>? {
        var text = s.replace(Regex("%.*$"), "")
        var v4: List<Int> = emptyList()
        val mixed = V4_TAIL.find(text)
        if (mixed != null) {
            val o = v4Octets(mixed.groupValues[2]) ?: return null
            v4 = listOf((o[0] shl 8) or o[1], (o[2] shl 8) or o[3])
            val head = mixed.groupValues[1]
            // A head ending in '::' is kept whole so the split still sees the gap.
            text = if (!head.endsWith("::")) head.dropLast(1) else head
        }
        val parts = text.split("::")
        if (parts.size > 2) return null
        val left = hextetsOf(parts[0])
        val right = if (parts.size == 2) hextetsOf(parts[1]) else emptyList()
        if ((left + right).any { !HEXTET.matches(it) }) return null
        val count = left.size + right.size + v4.size
        if (parts.size == 1 && count != 8) return null
        // With '::', at least one group must be compressed.
        if (parts.size == 2 && count > 7) return null
        return left.map { it.toInt(16) } +
            List(8 - count) { 0 } +
            right.map { it.toInt(16) } +
            v4
    }

    private fun hextetsOf(p: String): List<String> = if (p == "") emptyList() else p.split(":")

    /**
     * Keeps unspecified, loopback, fe80::/10, fec0::/10, fc00::/7 and ff00::/8 addresses;
     * 2001:db8::1 has first group 0x2001, so it is masked.
     */
    private fun isMaskedV6(s: String): Boolean {
        val h = v6Hextets(s) ?: return false
        // IPv4-mapped addresses (::ffff:a.b.c.d) are judged as IPv4
        val v4Mapped = h.take(5).all { it == 0 } && h[5] == 0xffff
        if (v4Mapped) return isMaskedV4("${h[6] shr 8}.${h[6] and 0xff}.${h[7] shr 8}.${h[7] and 0xff}")
        val allZero = h.all { it == 0 }
        val loopback = h.take(7).all { it == 0 } && h[7] == 1
        return !allZero && !loopback &&
            (h[0] and 0xffc0) != 0xfe80 &&
            (h[0] and 0xffc0) != 0xfec0 &&
            (h[0] and 0xfe00) != 0xfc00 &&
            (h[0] and 0xff00) != 0xff00
    }
}
