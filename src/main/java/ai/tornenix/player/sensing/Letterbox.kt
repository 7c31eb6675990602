package ai.tornenix.player.sensing

/**
 * How a frame of a given size lands in a detector's square input -- resized to fit, the remainder left as
 * padding, the frame anchored top-left. A detector reports its boxes at this scale, so finding them in the
 * frame means dividing by [ratio].
 */
class Letterbox(val size: Int, frameWidth: Int, frameHeight: Int) {
    /**
     * The smaller scale makes both sides fit. 1280 x 720 into 640 gives 0.5, so the frame is 640 x
     * 360 with 280 rows of pad below.
     */
    private val exact: Double = minOf(size / frameHeight.toDouble(), size / frameWidth.toDouble())

    /** What the frame is scaled by, recorded so `frame pixels times [ratio]` is where it sits in the square. */
    val ratio: Float = exact.toFloat()

    /** The frame's extent in the square, at [ratio]-scale: the part the pad borders on the right and along
     * the bottom. */
    val width: Int = (frameWidth * exact).toInt()

    /** See [width]. Used the same way, vertically. */
    val height: Int = (frameHeight * exact).toInt()
}
