/*
 * Presents UDP controllers through the SerialPorts interface. configure resolves each (id,
 * address) pair on a single worker, swaps the controller list when it changed, opens the shared
 * socket and notifies the port listeners. Each opened socket gets a reader thread that splits
 * incoming datagrams into lines and passes them to the line listeners with the sending
 * controller's id. write sends from that same socket to a controller's resolved address. The
 * controller list, socket, problem and closed flag are touched only under the instance lock, and
 * the listener lists are copy-on-write so they can be iterated outside it.
 */
package ai.tornenix.shell

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import tornenix.protocol.PlayerApiHostSerialPort
import tornenix.protocol.PlayerApiHostSerialPortState
import tornenix.protocol.PlayerApiHostSerialPortTransport

/**
 * The controllers reached over UDP as serial ports: one port per controller that [configure] names.
 * Datagrams arriving on [listen] are matched to a controller by their sender's address, and each of
 * their lines goes to the line listeners; a written line goes to the controller's address on port
 * [controller].
 *
 * The socket is opened when the first controller is configured. Configuring (resolving addresses,
 * opening the socket) runs on one worker thread; the datagrams are read on their own thread.
 */
class UdpControllers(
  private val listen: Int,
  private val controller: Int,
  private val log: (String) -> Unit = {},
) : SerialPorts, AutoCloseable {

  // Guarded by this.
  private var controllers: List<Controller> = emptyList()
  // Non-null from a successful open until a read failure or close.
  private var socket: DatagramSocket? = null
  // A socket-wide problem. While it is set, it replaces every controller's own problem in ports().
  private var problem: String? = null
  // Once set, configure jobs stop changing the list, and open closes any socket it has just made.
  private var closed = false
  private val portListeners = CopyOnWriteArrayList<() -> Unit>()
  private val lineListeners = CopyOnWriteArrayList<(String, String, Long) -> Unit>()

  // One worker runs configure jobs in the order they were submitted, so an earlier list cannot
  // land after a later one. The thread is a daemon.
  private val pool = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "udp-controllers").apply { isDaemon = true }
  }

  // Open when the socket is; Failed, with the problem cut to 200 characters, when the socket or the
  // controller's address is not to be had.
  override fun ports(): List<PlayerApiHostSerialPort> = synchronized(this) {
    // For example, an open socket with a controller that has no address gives Failed with "It has
    // no address."; no socket and no problem gives Closed.
    controllers.map { c ->
      val trouble = problem ?: c.problem
      PlayerApiHostSerialPort(
        c.id,
        PlayerApiHostSerialPortTransport.Udp,
        when {
          trouble != null -> PlayerApiHostSerialPortState.Failed
          socket != null -> PlayerApiHostSerialPortState.Open
          else -> PlayerApiHostSerialPortState.Closed
        },
        c.address,
        trouble?.take(200),
      )
    }
  }

  override fun onPorts(listener: () -> Unit) { portListeners.add(listener) }

  override fun onLine(listener: (String, String, Long) -> Unit) { lineListeners.add(listener) }

  override fun write(port: String, line: String) {
    // The socket and the address are read together under the lock, and the send happens outside
    // it.
    val (s, to) = synchronized(this) { socket to controllers.firstOrNull { it.id == port }?.inet }
    if (s == null || to == null) error("$port is not open.")
    // Each line goes out as one datagram, ending in CR LF.
    val bytes = (line + "\r\n").toByteArray(Charsets.US_ASCII)
    // Every controller gets its datagrams on the same destination port, controller, and they leave
    // from the listening socket.
    s.send(DatagramPacket(bytes, bytes.size, to, controller))
  }

  /** The UDP controllers, as (id, address) pairs; the port listeners are told when the set changes. */
  fun configure(c: List<Pair<String, String?>>) {
    pool.execute {
      val next = c.map { (id, address) ->
        // An unresolvable address leaves the controller in place, failed.
        val inet = address?.let { runCatching { InetAddress.getByName(it) }.getOrNull() }
        // An address of null and an address that failed to resolve both keep the controller in the
        // list with a problem. Only a resolved address clears the problem.
        Controller(id, address, inet, when {
          address == null -> "It has no address."
          inet == null -> "Its address $address could not be resolved."
          else -> null
        })
      }
      synchronized(this) {
        // Controller is a data class, so a list equal in ids, addresses, resolved addresses and
        // problems changes nothing and notifies no one.
        if (closed || next == controllers) return@execute
        controllers = next
      }
      // An emptied list leaves an open socket open; only a non-empty list tries to open one.
      if (next.isNotEmpty()) open()
      // Listeners are told after open, so they also see a socket problem that open has just
      // recorded.
      told()
    }
  }

  override fun close() {
    // shutdownNow drops queued configure jobs. The closed flag keeps a job that is already running
    // from applying its list.
    pool.shutdownNow()
    synchronized(this) {
      closed = true
      socket?.close()
      socket = null
    }
  }

  // A socket that could not be opened, or that failed, is tried again at the next change.
  private fun open() {
    // open runs only inside configure jobs on the single worker, so the check and the later
    // assignment are never interleaved with another open.
    if (synchronized(this) { socket != null }) return
    try {
      val s = DatagramSocket(listen)
      synchronized(this) {
        // close ran while the socket was being made, so the new socket is closed and not kept.
        if (closed) { s.close(); return }
        socket = s
        // A successful open clears any earlier socket problem.
        problem = null
      }
      log("sensors: listening for UDP controllers on port $listen")
      // Each socket gets its own reader, which ends when that socket is closed.
      Thread({ read(s) }, "udp-controllers-read").apply { isDaemon = true }.start()
    } catch (e: Exception) {
      val trouble = "UDP port $listen could not be opened: ${e.message}"
      synchronized(this) { problem = trouble }
      log("sensors: $trouble")
    }
  }

  // CR, LF and CR LF each end a line, as does the end of the datagram; empty lines are dropped and a
  // line is cut to 256 characters. A datagram from no configured controller is dropped.
  private fun read(s: DatagramSocket) {
    // One 2048-byte buffer serves every datagram, and a longer datagram is cut to fit it.
    val packet = DatagramPacket(ByteArray(2048), 2048)
    while (true) {
      try {
        // Reset before each receive because receive shrinks length to the size of the last
        // datagram.
        packet.length = 2048
        s.receive(packet)
      } catch (e: Exception) {
        // Closing the socket ends the reader; any other failure ends it too, and fails the ports.
        if (s.isClosed) return
        val trouble = "UDP read failed: ${e.message}"
        synchronized(this) {
          problem = trouble
          // Cleared only if this is still the current socket, so the reader of an old socket does
          // not detach a newer one.
          if (socket === s) socket = null
        }
        s.close()
        log("sensors: $trouble")
        told()
        return
      }
      val at = System.currentTimeMillis()
      // Matched by sender address alone, not port. If two controllers resolve to the same address,
      // the first one in the list gets the lines.
      val id = synchronized(this) { controllers.firstOrNull { it.inet == packet.address }?.id } ?: continue
      // ISO-8859-1 maps each byte to one char, so no byte sequence fails to decode.
      val text = String(packet.data, packet.offset, packet.length, Charsets.ISO_8859_1)
      // For example, "A\r\nB" splits into "A", "", "B". The empty piece is skipped, so listeners
      // get A and then B, both with the same time.
      for (line in text.split('\r', '\n')) {
        if (line.isEmpty()) continue
        // Listeners are called on the reader thread, in the order they were added.
        for (listener in lineListeners) listener(id, line.take(MAX_LINE), at)
      }
    }
  }

  private fun told() {
    // A listener that throws does not stop the rest.
    for (listener in portListeners) runCatching { listener() }
  }

  private data class Controller(val id: String, val address: String?, val inet: InetAddress?, val problem: String?)

  companion object {
    /** The longest line kept; what a longer line says past this is dropped. */
    const val MAX_LINE: Int = 256
  }
}
