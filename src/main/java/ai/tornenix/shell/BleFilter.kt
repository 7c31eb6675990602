/*
 * Groups iBeacon, Eddystone and address string lists into one filter compared by value.
 */
package ai.tornenix.shell

data class BleFilter(
  val ibeacon: List<String>,
  val eddystone: List<String>,
  val addresses: List<String>,
)
