package ai.tornenix.shell

/**
 * Reports the device time zone and locale as plain strings.
 */
public interface Clock {
  public fun timeZone(): String

  public fun locale(): String

  /** Subscribes to clock changes. */
  public fun onChange(listener: (String) -> Unit)
}
