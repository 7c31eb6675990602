/*
 * Exercises AndroidPlatform's BLE scanner on Robolectric's shadow Bluetooth. The platform is built
 * only after the LE feature, the scan and location permissions, an enabled adapter and enabled
 * location have been set on the shadows, and ble is taken from it with !!. Scans, retries and
 * spaced starts take effect only as the main looper runs. Each test therefore moves the looper on
 * with idle or idleFor, then reads the scanner's state and the shadow scanner's active scans.
 * HeardLog is checked on its own, with plain Advert values.
 */
package ai.tornenix.player.ble

import ai.tornenix.player.AndroidPlatform
import ai.tornenix.shell.Advert
import ai.tornenix.shell.BleFilter
import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tornenix.protocol.PlayerApiHostBleStateState

/** The platform's BLE scanner on Robolectric's Bluetooth: the watch becomes a scan, and what is heard reaches the listeners. */
@RunWith(RobolectricTestRunner::class)
class AndroidBleScannerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java).adapter
    private val platform = run {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(adapter).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        AndroidPlatform(app, app.filesDir)
    }
    private val scanner = platform.ble!!
    private val uuid = "f7826da6-4fa2-4e98-8024-bc5b71e0893e"

    /**
     * Closed after every test, so no scan or pending retry carries over into the next test.
     */
    @After
    fun close() = platform.close()

    /**
     * Runs what is due on the main looper before the state and the active scans are read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun scans() = shadowOf(adapter.bluetoothLeScanner).activeScans

    @Test
    fun advertsReachListeners() {
        val heard = CopyOnWriteArrayList<Advert>()
        scanner.onAdvert { heard += it }
        // Robolectric's scanner hands what it holds to a scan as it starts.
        fun heard(address: String, advert: String) = shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(
            adapter.getRemoteDevice(address),
            ScanRecord.parseFromBytes(advert.chunked(2).map { it.toInt(16).toByte() }.toByteArray()),
            -60, SystemClock.elapsedRealtimeNanos(),
        ))
        // The first advert carries the watched UUID and the second has 32 zeros in its place, so
        // only the first should pass the filter.
        heard("C4:7C:8D:6A:1B:2E", "1aff4c000215" + uuid.replace("-", "") + "00010002c5" + "0416aafe10")
        heard("C4:7C:8D:6A:1B:2F", "1aff4c000215" + "0".repeat(32) + "00010002c5")
        // Results held by the shadow are not delivered before a scan exists: the state is still
        // Idle, with nothing heard.
        assertEquals(PlayerApiHostBleStateState.Idle to null, scanner.state())
        scanner.scan(BleFilter(listOf(uuid), emptyList(), emptyList()))
        idle()
        assertEquals(PlayerApiHostBleStateState.Scanning to null, scanner.state())
        // single() checks that the zeroed advert was filtered out.
        val advert = heard.single()
        assertEquals("C4:7C:8D:6A:1B:2E" to -60, advert.address to advert.rssi)
        // The record's manufacturer and service entries arrive as pairs, with the id or UUID
        // first.
        assertEquals(0x004C, advert.manufacturer.single().first)
        assertEquals("0000feaa-0000-1000-8000-00805f9b34fb", advert.service.single().first)

        // A null filter stops scanning, leaving no active scan.
        scanner.scan(null)
        idle()
        assertEquals(emptyList<Any>(), scans())
    }

    /** Filters the system will not take fail the scan, which is tried again a minute later; starts stay 6.5 s apart. */
    @Test
    fun failedStartsRetry() {
        // A UUID that cannot be parsed makes the start fail.
        scanner.scan(BleFilter(listOf("not a uuid at all"), emptyList(), emptyList()))
        idle()
        assertEquals(PlayerApiHostBleStateState.Failed, scanner.state().first)
        // A valid filter set after the failure waits for the retry. The state is still Failed at
        // 59 s and Scanning at 60 s, with exactly one active scan.
        scanner.scan(BleFilter(listOf(uuid), emptyList(), emptyList()))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertEquals(PlayerApiHostBleStateState.Failed, scanner.state().first)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(PlayerApiHostBleStateState.Scanning to null, scanner.state())
        assertEquals(1, scans().size)

        // A namespace filter set within 6.5 s of the last start leaves the UUID scan running.
        // ibeacon() tells the two apart, because only a UUID filter carries manufacturer data.
        scanner.scan(BleFilter(emptyList(), listOf("edd1ebeac04e5defa017"), emptyList()))
        idle()
        fun ibeacon() = scans().single().scanFilters().single().manufacturerData != null
        assertTrue("the iBeacon scan stays for now", ibeacon())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6_500))
        assertFalse(ibeacon())

        // Closed with a retry and a start still waiting: neither scans afterwards.
        scanner.scan(BleFilter(listOf("not a uuid at all"), emptyList(), emptyList()))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6_500))
        scanner.scan(BleFilter(listOf(uuid), emptyList(), emptyList()))
        platform.close()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals(emptyList<Any>(), scans())
    }

    /** Without the permission nothing scans, and the screen is asked once. */
    @Test
    fun refusedAsksOnce() {
        // Denied before scanning; permissionAnswered is then called while the permission is still
        // denied.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        var asked = 0
        scanner.askWith { asked++ }
        scanner.scan(BleFilter(listOf(uuid), emptyList(), emptyList()))
        scanner.permissionAnswered()
        idle()
        // The screen is asked once, the state ends as Refused, and no scan starts.
        assertEquals(1, asked)
        assertEquals(PlayerApiHostBleStateState.Refused, scanner.state().first)
        assertEquals(emptyList<Any>(), scans())
    }

    /** The heard log: a line per device and frame kind a minute, at most 30 lines a minute. */
    @Test
    fun heardLogBound() {
        // line returns the log text, or null when nothing is logged. AA:00 at 0 ms logs, and again
        // at 59 999 ms gives null. The 40 new addresses at 1 001 to 1 040 ms give 29 lines,
        // because AA:00 used the first of the 30. AA:00 at 60 000 ms logs again.
        val log = HeardLog()
        fun advert(address: String, at: Long) = Advert(address, -70, at)
        assertEquals("bluetooth: heard AA:00 advert at -70 dBm", log.line(advert("AA:00", 0)))
        assertNull(log.line(advert("AA:00", 59_999)))
        val lines = (1..40).mapNotNull { log.line(advert("AA:%02d".format(it), 1_000L + it)) }
        assertEquals(29, lines.size)
        assertEquals("bluetooth: heard AA:00 advert at -70 dBm", log.line(advert("AA:00", 60_000)))
    }
}
