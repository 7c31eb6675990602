package ai.tornenix.shell

/** BLE radio state changed. */
internal fun Shell.bleStateChanged() {
    // Same order as serial ports: post state, then mark sensors changed.
    postBleState()
    sensorsChanged()
}
