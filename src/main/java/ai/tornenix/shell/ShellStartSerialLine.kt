package ai.tornenix.shell

import java.time.Instant

import tornenix.protocol.PlayerApiHostSerialLine

/**
 * A line arrived on a serial port: hand it to the relay, forward it as a host
 * serial-line event (cut to 256 characters), then mark the sensors changed.
 */
internal fun Shell.serialLineHeard(port: String, line: String, atMs: Long) {
    relay.heard(port, line, atMs)
    // The relay gets the uncut line; Instant.toString gives an ISO-8601 UTC timestamp.
    hostEvent(PlayerApiHostSerialLine(port, Instant.ofEpochMilli(atMs).toString(), line.take(256)))
    sensorsChanged()
}
