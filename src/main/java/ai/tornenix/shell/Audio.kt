package ai.tornenix.shell

/** Media volume. `volume` is null to change only mute. Returns the state after the change. */
interface Audio {
  val supported: Boolean
  /**
   * Nullable, like the value given to onChange listeners, so callers must handle no state.
   */
  fun get(): AudioState?
  fun set(volume: Int?, muted: Boolean?): AudioState?
  /** Fires when the platform reports a change. */
  fun onChange(listener: (AudioState?) -> Unit)
  /** Whether this platform reports a real level. False means the state is muted/unmuted only. */
  val levels: Boolean get() = true
}
