/*
 * Turns a BleFilter into FilterSpec values with ScanFilters.of, and each of those into an Android
 * ScanFilter with AndroidBleScanner.scanFilter. The filters are then checked with
 * ScanFilter.matches against ScanRecords parsed from hex adverts, so Android's own logic decides
 * what counts as a match.
 */
package ai.tornenix.player.ble

import ai.tornenix.shell.BleFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The scan filters a BLE watch becomes, checked against Android's own filter matching. */
@RunWith(RobolectricTestRunner::class)
class ScanFiltersTest {
    private val uuid = "f7826da6-4fa2-4e98-8024-bc5b71e0893e"
    private val namespace = "edd1ebeac04e5defa017"

    /**
     * Each pair of hex digits becomes one byte.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /**
     * No device is given, so matching rests on the record alone.
     */
    private fun heard(advert: String) = ScanResult(null, ScanRecord.parseFromBytes(hex(advert)), -60, 0)

    // Manufacturer data under Apple's id: 02 15, the UUID, major, minor, power.
    private fun ibeacon(id: String) = heard("1aff4c000215" + id.replace("-", "") + "00010002c5")

    // Service data under FEAA: a UID frame, power, namespace and instance.
    private fun eddystone(ns: String, frame: String = "00") = heard("1516aafe${frame}e7" + ns + "000000000001")

    @Test
    fun beacons() {
        // One spec per UUID and one per namespace, the UUID's first, as the indexes below assume.
        val specs = ScanFilters.of(BleFilter(listOf(uuid), listOf(namespace), emptyList()))
        val filters = specs.map(AndroidBleScanner::scanFilter)
        assertEquals(2, filters.size)
        assertTrue(filters[0].matches(ibeacon(uuid)))
        // Turning the UUID's f digits into 0 must break the match, so the UUID bytes are compared
        // and not only the company id.
        assertFalse(filters[0].matches(ibeacon(uuid.replace('f', '0'))))
        assertTrue(filters[1].matches(eddystone(namespace)))
        assertFalse(filters[1].matches(eddystone(namespace.reversed())))
        // Frame 10 instead of 00 must fail, so the byte before the namespace is compared too.
        assertFalse("a URL frame is no UID", filters[1].matches(eddystone(namespace, frame = "10")))
    }

    /** Data without a mask is matched whole. */
    @Test
    fun unmasked() {
        // Built by hand, with a company id and data but no mask.
        val ibeacon = AndroidBleScanner.scanFilter(FilterSpec(company = 0x004C, data = "0215" + uuid.replace("-", "")))
        assertTrue(ibeacon.matches(ibeacon(uuid)))
        assertFalse(ibeacon.matches(ibeacon(uuid.replace('f', '0'))))
        val eddystone = AndroidBleScanner.scanFilter(FilterSpec(service = "0000feaa-0000-1000-8000-00805f9b34fb", serviceData = "00e7$namespace"))
        assertTrue(eddystone.matches(eddystone(namespace)))
        assertFalse(eddystone.matches(eddystone(namespace, frame = "10")))
    }

    @Test
    fun addresses() {
        // A full address becomes an address-only spec. A prefix next to a UUID, as in the next
        // check, leaves no filter at all, not even the UUID's.
        assertEquals(
            listOf(FilterSpec(address = "C4:7C:8D:6A:1B:2E")),
            ScanFilters.of(BleFilter(emptyList(), emptyList(), listOf("C4:7C:8D:6A:1B:2E"))),
        )
        // Only a full address can be a scan filter; a prefix needs everything heard.
        assertEquals(emptyList<FilterSpec>(), ScanFilters.of(BleFilter(listOf(uuid), emptyList(), listOf("C4:7C:8D"))))
    }
}
