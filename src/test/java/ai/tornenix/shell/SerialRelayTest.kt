/*
 * Puts a SerialSources over two sources, one whose listing and writes throw and one UDP source,
 * with a SerialRelay on top. A loopback socket plays the controller on the far side of the UDP
 * source. The tests check that a datagram of CRLF-ended lines arrives as separate lines and that
 * written lines leave with CRLF. They also check the relay's bounded log and its controller
 * states, which work despite the throwing source.
 */
package ai.tornenix.shell

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import tornenix.protocol.PlayerApiHostSerialPort
import tornenix.protocol.RpcSensorsRecentResultControllerState
import tornenix.protocol.RpcSensorsRecentResultControllerTransport
import tornenix.protocol.RpcSensorsRecentResultLineDirection

class SerialRelayTest {
  /**
   * Binds a free port and closes it at once, so UdpControllers can listen on that number.
   */
  private val listen = DatagramSocket(0).use { it.localPort }
  private val controller = DatagramSocket(0, InetAddress.getLoopbackAddress())
  private val udp = UdpControllers(listen, controller.localPort)
  private val broken = object : SerialPorts {
    override fun ports(): List<PlayerApiHostSerialPort> = error("The adapters could not be listed.")
    override fun onPorts(listener: () -> Unit) {}
    override fun onLine(listener: (String, String, Long) -> Unit) {}
    override fun write(port: String, line: String) = error("No controller $port.")
  }
  private val sources = SerialSources(listOf(broken, udp))
  private val relay = SerialRelay(sources)
  /**
   * Each ports-changed signal queues a Unit; the tests wait on it with a 5-second poll, and !!
   * fails the test if none comes.
   */
  private val ports = LinkedBlockingQueue<Unit>()

  init {
    sources.onPorts { ports.add(Unit) }
    controller.soTimeout = 5_000
  }

  @After fun close() {
    udp.close()
    controller.close()
  }

  @Test fun linesComeInFromAndGoOutToTheUdpController() = runBlocking {
    val lines = LinkedBlockingQueue<Pair<String, String>>()
    sources.onLine { port, line, at -> relay.heard(port, line, at); lines.add(port to line) }
    udp.configure(listOf("udp-1" to "127.0.0.1"))
    // Waits for the ports change so the udp-1 controller is in place before the datagram is sent.
    ports.poll(5, TimeUnit.SECONDS)!!

    // One datagram carrying two lines; they must come out as two onLine calls, in order.
    val datagram = "X001A[3]\r\nX002A[0]\r\n".toByteArray()
    controller.send(DatagramPacket(datagram, datagram.size, InetAddress.getLoopbackAddress(), listen))
    assertEquals("udp-1" to "X001A[3]", lines.poll(5, TimeUnit.SECONDS))
    assertEquals("udp-1" to "X002A[0]", lines.poll(5, TimeUnit.SECONDS))

    // Both lines count as written, and the controller's first receive holds just the first line,
    // ended with CRLF.
    assertEquals(2, relay.write("udp-1", listOf("X001B[1]", "X001B[2]"), 10))
    val received = DatagramPacket(ByteArray(64), 64)
    controller.receive(received)
    assertEquals("X001B[1]\r\n", String(received.data, 0, received.length))

    val recent = relay.recent()
    val c = recent.controllers.single()
    assertEquals(listOf("udp-1", RpcSensorsRecentResultControllerTransport.Udp, RpcSensorsRecentResultControllerState.Open),
      listOf(c.port, c.transport, c.state))
    assertEquals(listOf("X001A[3]", "X002A[0]", "X001B[1]", "X001B[2]"), recent.lines.map { it.line })
    assertEquals(RpcSensorsRecentResultLineDirection.Out, recent.lines.last().direction)
  }

  @Test fun theLogIsBoundedAndConfigureChangesThePorts() {
    repeat(SerialRelay.MAX_LINES + 5) { relay.heard("udp-1", "line $it", 0) }
    assertEquals(SerialRelay.MAX_LINES, relay.recent().lines.size)
    assertEquals("line 5", relay.recent().lines.first().line)
    assertEquals(listOf("line 103", "line 104"), relay.last(2).map { it.line })

    // A controller with a null address is listed in the Failed state beside the open one.
    udp.configure(listOf("a" to "127.0.0.1", "b" to null))
    ports.poll(5, TimeUnit.SECONDS)!!
    assertEquals(listOf("a" to RpcSensorsRecentResultControllerState.Open, "b" to RpcSensorsRecentResultControllerState.Failed),
      relay.controllers().map { it.port to it.state })
    // Configuring replaces the whole list, so a disappears.
    udp.configure(listOf("b" to "127.0.0.1"))
    ports.poll(5, TimeUnit.SECONDS)!!
    assertEquals(listOf("b"), sources.ports().map { it.id })
    udp.configure(emptyList())
    ports.poll(5, TimeUnit.SECONDS)!!
    // With no ports configured, peripherals gives null.
    assertEquals(null, relay.peripherals())
  }
}
