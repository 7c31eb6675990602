/*
 * Sits between the serial ports and the sensors RPC and heartbeat. Lines heard and written go into
 * one bounded deque, newest last. The ports' current list is merged with the channels the page
 * core last reported. controllers() is the shared view: recent and peripherals build on it,
 * mapping port transport and state to RPC enums and then to heartbeat status. The deque is guarded
 * by its own monitor, and the reported list is replaced whole through a volatile field.
 */
package ai.tornenix.shell

import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tornenix.protocol.PlayerApiHostSerialPortState
import tornenix.protocol.PlayerApiHostSerialPortTransport
import tornenix.protocol.RpcSensorsRecentResult
import tornenix.protocol.RpcSensorsRecentResultController
import tornenix.protocol.RpcSensorsRecentResultControllerState
import tornenix.protocol.RpcSensorsRecentResultControllerTransport
import tornenix.protocol.RpcSensorsRecentResultLine
import tornenix.protocol.RpcSensorsRecentResultLineDirection
import tornenix.protocol.TelemetryHeartbeatPeripheral
import tornenix.protocol.TelemetryHeartbeatPeripheralKind
import tornenix.protocol.TelemetryHeartbeatPeripheralProtocol
import tornenix.protocol.TelemetryHeartbeatPeripheralStatus

/**
 * The serial controllers' side of the sensors: writes lines to a port, keeps the
 * last lines heard and written, and reports the controllers with the channels the
 * page core found on them.
 */
public class SerialRelay(
  private val ports: SerialPorts,
) {
  public companion object {
    /** The lines kept, newest last; older ones are dropped. */
    public const val MAX_LINES: Int = 100
  }

  /**
   * Appended by heard and write through add. Every read and write locks on the deque itself.
   */
  private val lines = ArrayDeque<RpcSensorsRecentResultLine>()

  /** Latest controllers snapshot the page core pushed (in memory); its channels are reported per port. */
  @Volatile private var reported: List<RpcSensorsRecentResultController> = emptyList()

  public fun setReported(c: List<RpcSensorsRecentResultController>) {
    reported = c
  }

  /** A line read from [port]. */
  public fun heard(port: String, line: String, atMs: Long) {
    add(port, line, atMs, RpcSensorsRecentResultLineDirection.In)
  }

  /**
   * Writes [lines] to [port], [gapMs] apart; returns how many were written. A failed write
   * throws, and the lines after it are not written.
   */
  public suspend fun write(port: String, lines: List<String>, gapMs: Long): Int {
    // The delay precedes every line but the first, so three lines with gapMs 500 wait at least 1 s
    // in all.
    lines.forEachIndexed { i, line ->
      if (i > 0) delay(gapMs)
      // The port write runs on the IO dispatcher. The line is logged only after the write returns,
      // so a line whose write failed is not logged.
      withContext(Dispatchers.IO) { ports.write(port, line) }
      add(port, line, System.currentTimeMillis(), RpcSensorsRecentResultLineDirection.Out)
    }
    // Always lines.size, because a failed write throws before this point.
    return lines.size
  }

  /** The present ports, each with the channels the page core reported for it. */
  public fun controllers(): List<RpcSensorsRecentResultController> {
    // If the page core reports the same port twice, associate keeps the later entry.
    val channels = reported.associate { it.port to it.channels }
    // Only ports present now are listed. Channels reported for a port that has gone are dropped,
    // and a port with no report gets an empty list.
    return ports.ports().map { p ->
      RpcSensorsRecentResultController(
        p.id,
        when (p.transport) {
          PlayerApiHostSerialPortTransport.Serial -> RpcSensorsRecentResultControllerTransport.Serial
          PlayerApiHostSerialPortTransport.Udp -> RpcSensorsRecentResultControllerTransport.Udp
        },
        when (p.state) {
          PlayerApiHostSerialPortState.Open -> RpcSensorsRecentResultControllerState.Open
          PlayerApiHostSerialPortState.Closed -> RpcSensorsRecentResultControllerState.Closed
          PlayerApiHostSerialPortState.Failed -> RpcSensorsRecentResultControllerState.Failed
        },
        p.problem,
        channels[p.id] ?: emptyList(),
      )
    }
  }

  /** The last [n] lines, oldest first. */
  public fun last(n: Int): List<RpcSensorsRecentResultLine> = synchronized(lines) { lines.takeLast(n) }

  /** `sensors.recent` without beacons, which the BLE relay adds. */
  public fun recent(): RpcSensorsRecentResult = RpcSensorsRecentResult(controllers(), last(MAX_LINES))

  /** The heartbeat's serial lines, one per controller; null when there is none. */
  public fun peripherals(): List<TelemetryHeartbeatPeripheral>? =
    controllers().map { c ->
      TelemetryHeartbeatPeripheral(
        c.port,
        TelemetryHeartbeatPeripheralKind.Serial,
        when (c.state) {
          // Open reads as Ok, Closed as Disconnected and Failed as Error. Every serial controller
          // is reported with the Nexmosphere protocol, and an empty channel list is sent as null.
          RpcSensorsRecentResultControllerState.Open -> TelemetryHeartbeatPeripheralStatus.Ok
          RpcSensorsRecentResultControllerState.Closed -> TelemetryHeartbeatPeripheralStatus.Disconnected
          RpcSensorsRecentResultControllerState.Failed -> TelemetryHeartbeatPeripheralStatus.Error
        },
        TelemetryHeartbeatPeripheralProtocol.Nexmosphere,
        c.channels.ifEmpty { null },
      )
    }.ifEmpty { null }

  /**
   * The time is the ISO-8601 UTC text of Instant, so 0 ms becomes 1970-01-01T00:00:00Z.
   */
  private fun add(port: String, line: String, atMs: Long, direction: RpcSensorsRecentResultLineDirection) {
    val entry = RpcSensorsRecentResultLine(Instant.ofEpochMilli(atMs).toString(), port, line, direction)
    synchronized(lines) {
      lines.addLast(entry)
      // Each add puts in exactly one entry, so removing one keeps the deque at MAX_LINES.
      if (lines.size > MAX_LINES) lines.removeFirst()
    }
  }
}
