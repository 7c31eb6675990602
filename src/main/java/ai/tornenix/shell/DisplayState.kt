/*
 * Holds the display's power string and optional brightness as Display reports them.
 */
package ai.tornenix.shell

data class DisplayState(val power: String, val brightness: Int?)
