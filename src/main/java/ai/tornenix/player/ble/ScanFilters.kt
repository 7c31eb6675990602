/*
 * Turns a BleFilter into text FilterSpecs: iBeacon UUIDs first, then Eddystone namespaces, then
 * exact addresses. Duplicates are removed from the combined list.
 */
package ai.tornenix.player.ble

import ai.tornenix.shell.BeaconFrames
import ai.tornenix.shell.BleFilter

import android.bluetooth.BluetoothAdapter

/** The scan filters a watch needs, in the order the watch names them. */
object ScanFilters {
    /**
     * iBeacon UUIDs by Apple's company id and the 0x02 0x15 prefix, Eddystone namespaces by the
     * UID frame's service data, full addresses as they are. An address prefix can only be matched
     * by hearing everything, which an empty list means.
     */
    fun of(filter: BleFilter): List<FilterSpec> {
        // A single malformed address makes the whole result empty, which means hearing everything,
        // because no exact filter could match it.
        if (filter.addresses.any { !BluetoothAdapter.checkBluetoothAddress(it) }) return emptyList()
        // The data is 0x02 0x15 followed by the 16 UUID bytes, 18 bytes in all. The 18-byte all-ff
        // mask compares every one of them.
        val ibeacons = filter.ibeacon.map { uuid ->
            FilterSpec(company = BeaconFrames.IBEACON_COMPANY, data = "0215" + uuid.replace("-", ""), mask = "ff".repeat(18))
        }
        // Frame type 0x00, any transmit power, then the 10-byte namespace.
        val eddystones = filter.eddystone.map { namespace ->
            FilterSpec(service = BeaconFrames.EDDYSTONE_SERVICE, serviceData = "0000$namespace", serviceMask = "ff00" + "ff".repeat(10))
        }
        // distinct compares FilterSpecs by value, so a UUID or address listed twice yields one
        // filter.
        return (ibeacons + eddystones + filter.addresses.map { FilterSpec(address = it) }).distinct()
    }
}
