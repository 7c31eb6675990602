package ai.tornenix.shell

import tornenix.protocol.PlayerApiHostBleAdverts

/** Forwards a single advert, only when a BLE relay exists and lets it pass. */
internal fun Shell.bleAdvertHeard(advert: Advert) {
    // Each passed advert goes out alone, as a one-element list.
    val passed = ble?.pass(advert)
    if (passed != null) {
        hostEvent(PlayerApiHostBleAdverts(listOf(passed)))
    }
}
