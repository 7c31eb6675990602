package ai.tornenix.player.serial

import java.io.IOException

/**
 * The USB-serial adapters as the system sees them.
 */
interface UsbLink {
  /** What is attached right now, as the system sees it. */
  fun adapters(): List<UsbAdapter>

  /** Whether this process may talk over the adapter. */
  fun hasPermission(key: String): Boolean

  /** Ask the system to ask. The answer comes through [onPermission]. */
  fun requestPermission(key: String)

  /**
   * Answers to requestPermission arrive here, with the key that was asked about.
   */
  fun onPermission(listener: (key: String, granted: Boolean) -> Unit)

  /** The attached-set changed, in either direction. */
  fun onChange(listener: () -> Unit)

  /**
   * Open the adapter and pass on every byte that comes out, as it came; [ended] is told
   * when the connection stops.
   */
  @Throws(IOException::class)
  fun open(key: String, read: (ByteArray) -> Unit, ended: (Exception?) -> Unit): UsbConnection
}
