/*
 * Turns the host's watch into a filter that is also handed to the scanner, then lets an advert
 * through only if it matches that filter and its address-and-frame key has not passed within the
 * current rate window, building its wire message. The filter, rate and last-pass map are shared
 * state, so nothing passes until watch is called. Scanner state and the host-pushed beacon
 * snapshot feed the state reply and the heartbeat line.
 */
package ai.tornenix.shell

import java.time.Instant
import tornenix.protocol.PlayerApiHostBleAdvert
import tornenix.protocol.PlayerApiHostBleAdvertManufacturer
import tornenix.protocol.PlayerApiHostBleAdvertService
import tornenix.protocol.PlayerApiHostBleState
import tornenix.protocol.PlayerApiHostBleStateState
import tornenix.protocol.PlayerApiHostBleWatch
import tornenix.protocol.RpcSensorsRecentResultBeacon
import tornenix.protocol.TelemetryHeartbeatPeripheral
import tornenix.protocol.TelemetryHeartbeatPeripheralKind
import tornenix.protocol.TelemetryHeartbeatPeripheralStatus

/**
 * Filters adverts by the host's watch and limits their rate before the
 * bus; without a filter nothing passes.
 */
public class BleRelay(
  private val scanner: BleScanner,
) {
  public companion object {
    /**
     * Caps both the beacon list and the heartbeat's nearby list.
     */
    public const val MAX_BEACONS: Int = 64
    public const val PER_SECOND: Int = 4
    /**
     * Bound on the last-pass map; past it the entry with the oldest timestamp is evicted.
     */
    private const val MAX_KEPT: Int = 1024

    /** Wire form of an advert. */
    public fun message(a: Advert): PlayerApiHostBleAdvert {
      // RSSI is clamped to -127..20, at most four manufacturer and four service entries are kept
      // with bodies cut to 31 bytes, and an empty list becomes null.
      return PlayerApiHostBleAdvert(
        a.address.uppercase(),
        a.rssi.coerceIn(-127, 20).toLong(),
        Instant.ofEpochMilli(a.atMs).toString(),
        a.manufacturer.take(4).map { (id, body) ->
          PlayerApiHostBleAdvertManufacturer(
            id.toLong(),
            BeaconFrames.hex(body.copyOf(minOf(body.size, 31))),
          )
        }.ifEmpty { null },
        a.service.take(4).map { (uuid, body) ->
          PlayerApiHostBleAdvertService(
            uuid.lowercase(),
            BeaconFrames.hex(body.copyOf(minOf(body.size, 31))),
          )
        }.ifEmpty { null },
      )
    }
  }

  private var filter: BleFilter? = null
  private var perSecond: Int = PER_SECOND
  /**
   * Key is uppercase address, a bar, and frame kind; value is the advert time of the last pass.
   */
  private val passed: HashMap<String, Long> = HashMap()

  /** Latest presence snapshot the host pushed (in memory). */
  @Volatile public var reported: List<RpcSensorsRecentResultBeacon> = emptyList()

  /** Accepts a watch: lowercase beacon ids, uppercase addresses. */
  public fun watch(m: PlayerApiHostBleWatch) {
    val f = BleFilter(
      ibeacon = (m.ibeacon ?: emptyList()).map { it.lowercase() },
      eddystone = (m.eddystone ?: emptyList()).map { it.lowercase() },
      addresses = (m.addresses ?: emptyList()).map { it.uppercase() },
    )
    // Absent rate falls back to 4; 50 becomes 20 and 0 becomes 1.
    perSecond = (m.perSecond ?: PER_SECOND.toLong()).toInt().coerceIn(1, 20)
    val empty = f.ibeacon.isEmpty() && f.eddystone.isEmpty() && f.addresses.isEmpty()
    // A watch with no ids or addresses clears the filter, so matches rejects everything and the
    // scanner gets null.
    val next = if (empty) null else f
    filter = next
    scanner.scan(next)
  }

  /** Inert until the host declares a watch: no filter means nothing passes. */
  public fun matches(a: Advert, f: BleFilter? = filter): Boolean {
    if (f == null) return false
    // An unreadable frame gives a null kind, leaving only the address check.
    val (kind, id) = BeaconFrames.read(a) ?: (null to null)
    if ((kind == "ibeacon" && f.ibeacon.contains(id)) ||
      (kind == "eddystone-uid" && f.eddystone.contains(id))
    ) return true
    if (f.addresses.isEmpty()) return false
    val address = a.address.uppercase()
    // Prefix match: "AA:BB" accepts "AA:BB:01:02:03:04".
    return f.addresses.any { address.startsWith(it) }
  }

  /** Returns the message when the advert passes the host's watch and
    * its per-beacon, per-second rate. */
  public fun pass(a: Advert): PlayerApiHostBleAdvert? {
    if (!matches(a)) return null
    // Adverts whose frame cannot be read share the "other" slot for their address.
    val key = a.address.uppercase() + "|" + (BeaconFrames.read(a)?.first ?: "other")
    val last = passed[key]
    // Window is 1000/perSecond ms; at 4 that is 250, so an advert at 1050 after one at 800 is
    // dropped while one at 1060 passes.
    if (last != null && a.atMs - last < 1000.0 / perSecond) return null
    passed[key] = a.atMs
    if (passed.size > MAX_KEPT) {
      // Linear scan for the smallest timestamp on each overflow.
      passed.entries.minByOrNull { it.value }?.let { passed.remove(it.key) }
    }
    return message(a)
  }

  public fun state(): PlayerApiHostBleState {
    val (state, reason) = scanner.state()
    // Reason is shortened to 200 characters.
    return PlayerApiHostBleState(state, reason?.take(200))
  }

  public fun beacons(): List<RpcSensorsRecentResultBeacon> = reported.take(MAX_BEACONS)

  /** The BLE line of the telemetry heartbeat. */
  public fun peripheral(): TelemetryHeartbeatPeripheral {
    val (state, _) = scanner.state()
    // Every scan state maps to one heartbeat status, with no else branch.
    val status = when (state) {
      PlayerApiHostBleStateState.Scanning, PlayerApiHostBleStateState.Idle ->
        TelemetryHeartbeatPeripheralStatus.Ok
      PlayerApiHostBleStateState.Off, PlayerApiHostBleStateState.Missing ->
        TelemetryHeartbeatPeripheralStatus.Disconnected
      PlayerApiHostBleStateState.Refused, PlayerApiHostBleStateState.Failed ->
        TelemetryHeartbeatPeripheralStatus.Error
    }
    // Only named beacons are listed; null when none has a name.
    val nearby = reported.filter { it.name != null }.take(MAX_BEACONS).ifEmpty { null }
    return TelemetryHeartbeatPeripheral("ble", TelemetryHeartbeatPeripheralKind.Ble, status, beacons = nearby)
  }
}
