package ai.tornenix.player.sensing

object Frames {
    /** Size of a frame once its [rotation] is applied -- a quarter turn swaps the axes. */
    fun size(width: Int, height: Int, rotation: Int): Pair<Int, Int> =
        if (rotation % 180 == 0) width to height else height to width

    /**
     * YUV_420_888 -> ARGB_8888, rotated clockwise by [rotation]; [out] is laid out at the rotated [size].
     * Conversion is BT.601 limited range in 10-bit fixed point.
     */
    fun toArgb(frame: YuvPlanes, rotation: Int, out: IntArray) {
        val width = frame.width
        val height = frame.height
        require(rotation in setOf(0, 90, 180, 270)) { "rotation $rotation" }
        require(out.size >= width * height) { "out holds ${out.size} pixels, not ${width * height}" }

        val (outWidth) = size(width, height, rotation)

        var row = 0
        while (row < height) {
            val yRowStart = row * frame.yRowStride
            // In 4:2:0 two rows share a chroma row, and the row strides may include padding past
            // the width.
            val uvRowStart = (row shr 1) * frame.uvRowStride
            // A frame pixel's place in `out`: frame x and y walked forward, back-to-front, or around again.
            var index = when (rotation) {
                0 -> row * outWidth
                90 -> height - 1 - row
                180 -> (height - 1 - row) * outWidth + width - 1
                else -> (width - 1) * outWidth + row
            }
            val pace = when (rotation) {
                0 -> 1
                90 -> outWidth
                180 -> -1
                else -> -outWidth
            }
            var col = 0
            while (col < width) {
                // Bytes are signed; `and 0xFF` reads them as 0..255.
                val luma = (frame.y.get(yRowStart + col).toInt() and 0xFF) - 16
                // Two columns share a chroma sample. uvPixelStride steps over interleaved U and V
                // when the planes share memory.
                val uvIndex = uvRowStart + (col shr 1) * frame.uvPixelStride
                val u = (frame.u.get(uvIndex).toInt() and 0xFF) - 128
                val v = (frame.v.get(uvIndex).toInt() and 0xFF) - 128
                // Subtracting 512 would be wrong here: the 512 is half of 1024, so the shift
                // rounds instead of truncating. Luma 235 gives (219 * 1192 + 512) shr 10 = 255.
                val scaled = luma.coerceAtLeast(0) * 1192 + 512
                val red = ((scaled + v * 1634) shr 10).coerceIn(0, 255)
                val green = ((scaled - v * 833 - u * 400) shr 10).coerceIn(0, 255)
                val blue = ((scaled + u * 2066) shr 10).coerceIn(0, 255)
                // Alpha is always opaque.
                out[index] = 0xFF shl 24 or (red shl 16) or (green shl 8) or blue
                index += pace
                col++
            }
            row++
        }
    }
}
