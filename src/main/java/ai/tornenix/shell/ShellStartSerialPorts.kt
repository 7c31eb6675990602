package ai.tornenix.shell

/** The present serial-port set changed. */
internal fun Shell.serialPortsChanged() {
    // Posts the port set first, then marks sensors changed, as BLE state does.
    postSerialPorts()
    sensorsChanged()
}
