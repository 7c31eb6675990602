package ai.tornenix.shell

import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI

/**
 * An HTTP proxy at [url], with the hosts that go around it.
 *
 * [bypass] holds host names, or `*.suffix` rules that match the suffix's subdomains and the suffix itself.
 * Loopback hosts always go around the proxy.
 */
class HttpProxy(val url: String, val bypass: List<String> = emptyList()) {
    // Left unresolved; port 80 when the URL names none.
    private val address = URI(url).let { InetSocketAddress.createUnresolved(it.host, it.port.takeIf { p -> p > 0 } ?: 80) }

    fun forHost(host: String): Proxy {
        // Case is ignored, and "[::1]" is matched as "::1".
        val name = host.lowercase().trim('[', ']')
        val loopback = name == "localhost" || name == "::1" || name.startsWith("127.")
        return if (!loopback && bypass.none { rule ->
                val n = rule.lowercase().trim()
                // "*.example.com" matches "a.example.com" and "example.com", but not
                // "badexample.com", because the dot is kept in the suffix.
                if (n.startsWith("*.")) name.endsWith(n.substring(1)) || name == n.substring(2) else name == n
            }) Proxy(Proxy.Type.HTTP, address) else Proxy.NO_PROXY
    }
}
