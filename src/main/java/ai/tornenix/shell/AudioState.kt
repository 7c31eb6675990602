/*
 * The volume level and mute flag that Audio's get and set return.
 */
package ai.tornenix.shell

data class AudioState(val volume: Int, val muted: Boolean)
