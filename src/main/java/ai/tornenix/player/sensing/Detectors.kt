package ai.tornenix.player.sensing

import android.graphics.Bitmap

/**
 * The frame, resized to its letterboxed extent and laid out as one flat [FloatArray] per model, three
 * channels per pixel, the frame anchored top-left and [fill] around it. Values are unscaled 0-255 floats.
 */
fun modelInput(frame: Bitmap, box: Letterbox, fill: Int): FloatArray {
    val input = FloatArray(box.size * box.size * 3) { fill.toFloat() }
    val scaled = Bitmap.createScaledBitmap(frame, box.width, box.height, true)
    val pixels = IntArray(box.width * box.height)
    scaled.getPixels(pixels, 0, box.width, 0, 0, box.width, box.height)
    // createScaledBitmap can return the frame itself when the size already matches, and recycling
    // that would spoil the caller's bitmap.
    if (scaled !== frame) scaled.recycle()
    for (y in 0 until box.height) for (x in 0 until box.width) {
        val argb = pixels[y * box.width + x]
        // Rows step by the square's side, not the frame's width, so the pad sits to the right of
        // each row.
        val idx = (y * box.size + x) * 3
        input[idx] = (argb and 0xFF).toFloat()       // B
        input[idx + 1] = (argb shr 8 and 0xFF).toFloat()  // G
        input[idx + 2] = (argb shr 16 and 0xFF).toFloat() // R
    }
    return input
}
