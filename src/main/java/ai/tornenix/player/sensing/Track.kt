package ai.tornenix.player.sensing

/**
 * One box followed across frames, with a constant-velocity estimate.
 */
class Track(
    var box: Box,
    val firstSeen: Double,
    var lastSeen: Double,
    val id: String,
) {
    var vx = 0f
    var vy = 0f
    /**
     * The box a track is created from counts as its first hit.
     */
    var hits = 1
    var misses = 0

    /** Where this box is expected at [t], at constant velocity since it was last seen. */
    fun predicted(t: Double): Box {
        // Velocity is per second of t. Example: vx 10, 0.5 s after lastSeen, shifts x by 5.
        val dt = (t - lastSeen).toFloat()
        return box.shifted(vx * dt, vy * dt)
    }
}
