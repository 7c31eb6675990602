package ai.tornenix.shell

import tornenix.protocol.PlayerApiHostSerialPort

/**
 * Where the dongle's serial lines come from.
 */
interface SerialPorts {
  fun ports(): List<PlayerApiHostSerialPort>

  fun onPorts(listener: () -> Unit)

  fun onLine(listener: (String, String, Long) -> Unit)

  /**
   * port is the id of an entry from ports().
   */
  fun write(port: String, line: String)
}
