package ai.tornenix.player.serial

import ai.tornenix.shell.Backoff
import ai.tornenix.shell.SerialPorts
import tornenix.protocol.PlayerApiHostSerialPort
import tornenix.protocol.PlayerApiHostSerialPortState
import tornenix.protocol.PlayerApiHostSerialPortTransport
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The USB-serial adapters as serial ports. Each attached adapter gets a port, which is opened
 * once the USB permission is given, and every line read from it goes to the line listeners
 * with the port's id and the time it was read.
 *
 * Listing, opening and ending ports run on one worker thread, which also owns the reopen clock.
 */
class UsbControllers(
  private val link: UsbLink,
  private val log: (String) -> Unit = {},
  private val pollMs: Long = 5_000,
) : SerialPorts, AutoCloseable {

  // Guarded by its own lock. Ports are never removed, so a port's id stays in place; an unplugged
  // port is emptied and later reused.
  private val ports = ArrayList<Port>()
  private val portListeners = CopyOnWriteArrayList<() -> Unit>()
  private val lineListeners = CopyOnWriteArrayList<(String, String, Long) -> Unit>()

  private val pool: ScheduledExecutorService =
    Executors.newSingleThreadScheduledExecutor { runnable ->
      Thread(runnable, "usb-controllers").apply { isDaemon = true }
    }

  init {
    // Link callbacks are moved onto the worker, so refresh, permission and ended never run at the
    // same time.
    link.onChange { pool.execute { refresh() } }
    link.onPermission { key, granted -> pool.execute { permission(key, granted) } }
    pool.execute { refresh() }
    // Polled as well, in case a change is not reported.
    pool.scheduleWithFixedDelay({ refresh() }, pollMs, pollMs, TimeUnit.MILLISECONDS)
  }

  // Open takes precedence over Failed. The problem text is cut to 200 characters.
  override fun ports(): List<PlayerApiHostSerialPort> = synchronized(ports) {
    ports.map { port ->
      val state = when {
        port.connection != null -> PlayerApiHostSerialPortState.Open
        port.refused || port.failed -> PlayerApiHostSerialPortState.Failed
        else -> PlayerApiHostSerialPortState.Closed
      }
      PlayerApiHostSerialPort(
        port.id,
        PlayerApiHostSerialPortTransport.Serial,
        state,
        port.chip,
        port.problem?.take(200),
      )
    }
  }

  override fun onPorts(listener: () -> Unit) { portListeners.add(listener) }

  override fun onLine(listener: (String, String, Long) -> Unit) { lineListeners.add(listener) }

  override fun write(port: String, line: String) {
    // Runs on the caller's thread and throws if the port has no connection.
    val connection = synchronized(ports) { ports.firstOrNull { it.id == port }?.connection }
      ?: error("$port is not open.")
    // Each line goes out ending in CR LF.
    connection.write((line + "\r\n").toByteArray(Charsets.US_ASCII))
  }

  override fun close() {
    // The worker is stopped first, so no queued refresh can reopen a port after it has been
    // closed.
    pool.shutdownNow()
    synchronized(ports) {
      for (port in ports) {
        runCatching { port.connection?.close() }
        port.connection = null
      }
    }
  }

  private fun refresh() {
    val adapters = runCatching { link.adapters() }
      .onFailure { log("sensors: the USB adapters could not be listed: ${it.message}") }
      // Nothing is taken as unplugged when the list could not be had: the next poll asks again.
      .getOrElse { return }
    var changed = synchronized(ports) {
      var changed = false
      // Something gone, its port closed rather than abandoned.
      for (port in ports) {
        val key = port.key
        // Everything is reset, so the same adapter plugged in again is asked for permission again.
        if (key != null && adapters.none { it.key == key }) {
          runCatching { port.connection?.close() }
          port.connection = null
          port.key = null
          port.problem = "Unplugged."
          port.asked = false
          port.refused = false
          port.failed = false
          port.backoff.reset()
          port.retryAt = 0
          log("sensors: ${port.id} unplugged")
          changed = true
        }
      }
      // Something new, into a port that was emptied if there is one, else into a new port.
      for (adapter in adapters) {
        if (ports.none { it.key == adapter.key }) {
          val port = ports.firstOrNull { it.key == null }
            ?: Port("usb-${ports.size + 1}").also { ports.add(it) }
          port.key = adapter.key
          port.chip = adapter.chip
          port.problem = null
          // This stops bytes left over from the previous adapter from starting the new adapter's
          // first line.
          port.partial.setLength(0)
          log("sensors: ${port.id} is a ${adapter.chip} adapter")
          changed = true
        }
      }
      changed
    }
    // Opening happens on a copy and outside the lock, so a slow open does not block ports() or
    // write().
    for (port in synchronized(ports) { ports.toList() }) {
      if (open(port)) changed = true
    }
    if (changed) told()
  }

  /**
   * Open one port if it should be open. Returns whether anything about that port changed,
   * so that the port listeners are told.
   */
  private fun open(p: Port): Boolean {
    val key = synchronized(ports) {
      // This returns from open itself. A refused port stays refused until it is unplugged.
      if (p.connection != null || p.refused) return@open false
      p.key
    } ?: return false
    if (System.currentTimeMillis() < p.retryAt) return false
    if (!link.hasPermission(key)) {
      // The answer comes back later, through the permission listener: this is not a thing to wait for.
      if (p.asked) return false
      p.asked = true
      p.problem = "Waiting for the USB permission: allow it on the screen."
      log("sensors: ${p.id} asks for the USB permission")
      runCatching { link.requestPermission(key) }
        .onFailure { p.problem = "The USB permission could not be asked: ${it.message}" }
      return true
    }
    try {
      val connection = link.open(
        key = key,
        read = { bytes -> read(p, bytes) },
        ended = { e -> pool.execute { ended(p, key, e) } },
      )
      synchronized(ports) {
        if (p.key == key) {
          p.connection = connection
          p.problem = null
          p.failed = false
          p.backoff.reset()
        } else {
          connection.close()
        }
      }
      log("sensors: ${p.id} open")
    } catch (e: Exception) {
      p.problem = "It could not be opened: ${e.message}".take(200)
      p.failed = true
      p.retryAt = System.currentTimeMillis() + p.backoff.next()
      log("sensors: ${p.id} ${p.problem}")
    }
    return true
  }

  private fun permission(key: String, granted: Boolean) {
    // An answer for a key that no port holds any more is dropped.
    val port = synchronized(ports) { ports.firstOrNull { it.key == key } } ?: return
    if (granted) {
      port.problem = null
      open(port)
    } else {
      port.refused = true
      port.problem = "The USB permission was refused: plug the controller in again to be asked again."
    }
    log("sensors: ${port.id} USB permission ${if (granted) "granted" else "refused"}")
    told()
  }

  private fun ended(p: Port, key: String, e: Exception?) {
    val id = synchronized(ports) {
      // This ignores a stale end, or an end for a connection that is already closed.
      if (p.key != key || p.connection == null) return
      runCatching { p.connection?.close() }
      p.connection = null
      p.problem = "It stopped: ${e?.message ?: "closed"}".take(200)
      p.failed = true
      p.retryAt = System.currentTimeMillis() + p.backoff.next()
      p.id
    }
    log("sensors: $id ${p.problem}")
    told()
  }

  // Called on whatever thread the link reads on, so partial has its own lock. CR, LF and CR LF
  // each end one line, and empty lines are dropped. For example, "a\r\nb" gives "a" and keeps "b".
  private fun read(p: Port, bytes: ByteArray) {
    val at = System.currentTimeMillis()
    val lines = ArrayList<String>()
    synchronized(p.partial) {
      for (byte in bytes) {
        // The mask maps each byte to a char from 0 to 255 instead of sign-extending it.
        val c = byte.toInt().and(0xff).toChar()
        when (c) {
          '\r', '\n' -> if (p.partial.isNotEmpty()) {
            lines.add(p.partial.toString())
            p.partial.setLength(0)
          }
          else -> if (p.partial.length < MAX_LINE) p.partial.append(c)
        }
      }
    }
    for (line in lines) for (listener in lineListeners) listener(p.id, line, at)
  }

  private fun told() {
    // A listener that throws does not stop the rest.
    for (listener in portListeners) runCatching { listener() }
  }

  private class Port(val id: String) {
    var key: String? = null
    var chip: String? = null
    var connection: UsbConnection? = null
    var asked = false
    var refused = false
    var failed = false
    var problem: String? = null
    var retryAt = 0L
    val partial = StringBuilder()
    val backoff = Backoff(1_000, 60_000)
  }

  companion object {
    /** The longest line kept; what a longer line says past this is dropped. */
    const val MAX_LINE: Int = 256
  }
}
