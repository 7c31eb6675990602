package ai.tornenix.shell

import kotlin.random.Random

/** Exponential backoff with jitter. */
class Backoff(
  private val first: Long,
  private val max: Long,
  private val jitter: Double = 0.2,
  private val random: Random = Random.Default,
) {
  private var base = first

  /** The next wait, and advance. Jittered so a fleet of devices does not reconnect in lockstep. `cap` shortens the maximum
   * on the way there. */
  fun next(cap: Long = max): Long {
    val wait = base.coerceAtMost(cap)
    // Doubling continues past a smaller cap, which only clamps each returned wait.
    base = (base * 2).coerceAtMost(max)
    val spread = wait * jitter * (2 * random.nextDouble() - 1)
    // With first=1000 and jitter 0.2, the first call gives 800 to 1200, then is clamped into
    // 1..cap.
    return (wait + spread).toLong().coerceIn(1, cap)
  }

  /** Back to the start. */
  fun reset() {
    base = first
  }
}
