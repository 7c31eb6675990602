package ai.tornenix.player

import kotlin.math.roundToInt

object Volume {
    /** The index on a 0..max scale as a percent, rounded to the nearest. */
    fun toPercent(
        index: Int,
        max: Int
    ): Int = if (max <= 0) 0 else (index.coerceIn(0, max) * 100.0 / max).roundToInt()

    /** A percent as the nearest index on a 0..max scale. */
    fun toIndex(
        percent: Int,
        max: Int
    ): Int = (percent.coerceIn(0, 100) * max / 100.0).roundToInt()

    /** The asked percent when it maps to this index, else the index as a percent. */
    fun report(
        index: Int,
        max: Int,
        asked: Int?
    ): Int {
        // With max 15 and asked 50, toIndex gives 8 (7.5 rounds up), so 50 is reported rather than
        // toPercent's 53.
        if (asked != null && toIndex(asked, max) == index) return asked.coerceIn(0, 100)
        return toPercent(index, max)
    }
}
