package ai.tornenix.shell

import tornenix.protocol.PlayerApiHostSerialPort

/**
 * The dongle's controllers, from whichever sources this platform has.
 */
internal class SerialSources(private val sources: List<SerialPorts>) : SerialPorts {
  /**
   * A source that throws does not take the others down with it; it reads as having nothing. Ports
   * are deduplicated by id, the first source to report one winning.
   */
  override fun ports(): List<PlayerApiHostSerialPort> =
    sources
      .flatMap {
        // runCatching catches any Throwable, so one failing source yields an empty list instead of
        // an exception.
        runCatching { it.ports() }.getOrDefault(emptyList())
      }.distinctBy { it.id }

  override fun onPorts(listener: () -> Unit) {
    // The same listener is registered on every source, so a change in any source fires it.
    sources.forEach { it.onPorts(listener) }
  }

  override fun onLine(listener: (String, String, Long) -> Unit) {
    // Lines from every source reach this listener, including ports that ports() dropped as
    // duplicates.
    sources.forEach { it.onLine(listener) }
  }

  /**
   * Writes through the first source that has [port], a source that throws having none; fails
   * loudly when none does.
   */
  override fun write(port: String, line: String) {
    (sources.firstOrNull { s -> runCatching { s.ports() }.getOrDefault(emptyList()).any { it.id == port } }
      ?: error("No controller $port."))
      .write(port, line)
  }
}
