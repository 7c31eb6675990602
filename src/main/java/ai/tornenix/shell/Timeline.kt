package ai.tornenix.shell

import kotlin.math.abs
import tornenix.protocol.PlayerApiHostBox
import tornenix.protocol.PlayerApiHostKeyframe
import tornenix.protocol.PlayerApiHostTrack
import tornenix.protocol.PlayerApiHostTrackProperty

/**
 * Timeline evaluation: samples keyframed tracks and folds them into a box
 * placement. Pure: no Android dependencies, unit-testable on the JVM.
 */
internal object Timeline {
    /** Interpolated placement for one box at one timeline position. */
    data class Placement(
        val x: Double,
        val y: Double,
        val scaleX: Double,
        val scaleY: Double,
        val rotation: Double,
        val opacity: Double,
    )

    private const val Epsilon = 1e-7
    private val Linear = listOf(0.0, 0.0, 1.0, 1.0)

    /** Applies the box baseline and then every track, in track order (last wins). */
    fun placement(
        box: PlayerApiHostBox,
        tracks: List<PlayerApiHostTrack>?,
        t: Double,
    ): Placement {
        var result = Placement(box.x, box.y, 1.0, 1.0, 0.0, 1.0)
        for (track in tracks.orEmpty()) {
            val sampled = value(track, t)
            result = when (track.property) {
                PlayerApiHostTrackProperty.X -> result.copy(x = sampled)
                PlayerApiHostTrackProperty.Y -> result.copy(y = sampled)
                PlayerApiHostTrackProperty.ScaleX -> result.copy(scaleX = sampled)
                PlayerApiHostTrackProperty.ScaleY -> result.copy(scaleY = sampled)
                PlayerApiHostTrackProperty.Rotation -> result.copy(rotation = sampled)
                PlayerApiHostTrackProperty.Opacity -> result.copy(opacity = sampled)
            }
        }
        return result
    }

    /** Samples one track at [t]: holds the ends, interpolates between. */
    fun value(track: PlayerApiHostTrack, t: Double): Double {
        val keys = track.keyframes
        // Needs at least one keyframe, ordered by t; an empty list throws here.
        if (t <= keys[0].t) return keys[0].v
        val last = keys[keys.size - 1]
        if (t >= last.t) return last.v

        var index = 0
        // Ends were handled above, so keys[0].t < t < last.t and this scan stops before index + 1
        // passes the last key.
        while (t >= keys[index + 1].t) index++
        val from = keys[index]
        val to = keys[index + 1]
        // Positive, because from.t <= t < to.t.
        val span = to.t - from.t

        // No easing means linear. For example, v 0 to 10 over t 2 to 4 gives 5 at t = 3.
        val progress = cubicBezier(from.easing ?: Linear, (t - from.t) / span)
        return from.v + (to.v - from.v) * progress
    }

    /**
     * CSS-style cubic-bezier easing: maps a horizontal fraction to a vertical
     * one through (0,0), (x1,y1), (x2,y2), (1,1) (clamped to [0,1] at the
     * ends), inverting the x curve by short Newton iteration with a bisection
     * fallback.
     */
    fun cubicBezier(easing: List<Double>, x: Double): Double {
        if (x <= 0.0) return 0.0
        if (x >= 1.0) return 1.0
        val p1x = easing[0]
        val p1y = easing[1]
        val p2x = easing[2]
        val p2y = easing[3]
        // Control points on the diagonal make the curve the identity, so the solve is skipped.
        if (p1x == p1y && p2x == p2y) return x

        // Power-basis coefficients of the Bezier polynomial, giving sampleX(1) = ax + bx + cx = 1.
        val cx = 3.0 * p1x
        val bx = 3.0 * (p2x - p1x) - cx
        val ax = 1.0 - cx - bx
        val cy = 3.0 * p1y
        val by = 3.0 * (p2y - p1y) - cy
        val ay = 1.0 - cy - by

        fun sampleX(t: Double) = ((ax * t + bx) * t + cx) * t
        fun slopeX(t: Double) = (3.0 * ax * t + 2.0 * bx) * t + cx
        fun sampleY(t: Double) = ((ay * t + by) * t + cy) * t

        var solved = x
        // Newton's method from the guess x, capped at 8 steps.
        for (i in 0 until 8) {
            val residual = sampleX(solved) - x
            if (abs(residual) < Epsilon) return sampleY(solved)
            val slope = slopeX(solved)
            // A near-flat slope would send the next step far outside [0,1], so bisection takes
            // over.
            if (abs(slope) < 1e-6) break
            solved -= residual / slope
        }

        var low = 0.0
        var high = 1.0
        solved = x
        // Bisection assumes sampleX rises on [0,1], which holds when p1x and p2x lie in [0,1].
        while (low < high) {
            val sampled = sampleX(solved)
            if (abs(sampled - x) < Epsilon) break
            if (x > sampled) low = solved else high = solved
            solved = (high - low) / 2.0 + low
            if (high - low < Epsilon) break
        }
        return sampleY(solved)
    }
}
