package ai.tornenix.shell

import tornenix.protocol.PlayerApiHostBleStateState

/** Seam over the platform BLE scanner. */
public interface BleScanner {
  /** Sets the filter to scan for, or clears it with null. */
  public fun scan(filter: BleFilter?)

  /**
   * Registers a listener that receives each advert the scanner reports.
   */
  public fun onAdvert(listener: (Advert) -> Unit)

  /** Scan-state transitions (`off`, `missing` ...) surface without an advert. */
  public fun onState(listener: () -> Unit)

  /** `(state, reason)`: the current scan state and an optional reason. */
  public fun state(): Pair<PlayerApiHostBleStateState, String?>
}
