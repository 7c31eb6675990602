package ai.tornenix.player.sensing

import java.nio.ByteBuffer

/** One camera frame as Y, U and V planes; the row strides give the real step
 *  per row. */
class YuvPlanes(
    val width: Int,
    val height: Int,
    val y: ByteBuffer,
    val yRowStride: Int,
    val u: ByteBuffer,
    val v: ByteBuffer,
    val uvRowStride: Int,
    val uvPixelStride: Int,
)
