package ai.tornenix.player.sensing

import android.graphics.Bitmap
import kotlin.math.exp
import kotlin.math.sqrt

/**
 * YuNet spotting faces in a frame, landmarks and all. No crop, no track: the whole frame goes in and every
 * face above the threshold comes back.
 */
class FaceDetector(
    private val model: Model,
    private val scoreThreshold: Float = 0.6f,
    private val iouThreshold: Float = 0.3f,
) {
    fun detect(frame: Bitmap): List<Box> {
        val box = Letterbox(SIZE, frame.width, frame.height)
        return decode(model.run(modelInput(frame, box, FILL)), box.ratio, scoreThreshold, iouThreshold)
    }

    companion object {
        /** The square YuNet takes. */
        const val SIZE: Int = 640

        /** Pad value around the letterboxed frame: black. */
        const val FILL: Int = 0

        val STRIDES = intArrayOf(8, 16, 32)

        /**
         * YuNet's per-stride heads decoded to faces: at stride 8, 16 and 32 the 640 square is an 80, 40 and
         * 20 cell grid, one row per cell. Boxes and landmarks come back in frame pixels.
         */
        fun decode(
            outs: Map<String, FloatArray>,
            ratio: Float,
            scoreThreshold: Float = 0.6f,
            iouThreshold: Float = 0.3f,
        ): List<Box> {
            val out = mutableListOf<Box>()
            for (stride in STRIDES) {
                val side = SIZE / stride
                val cls = outs.getValue("cls_$stride")
                val obj = outs.getValue("obj_$stride")
                val bbox = outs.getValue("bbox_$stride")
                val kps = outs.getValue("kps_$stride")
                // A head of the wrong size would misplace every cell, so this fails loudly
                // instead.
                require(cls.size == side * side && bbox.size == side * side * 4 && kps.size == side * side * 10) {
                    "YuNet's outputs at stride $stride are not ${side * side} cells"
                }
                for (i in 0 until side * side) {
                    // Both inputs are clamped so the square root never sees a negative. The score
                    // is their geometric mean: cls 0.81 and obj 0.49 give 0.63.
                    val score = sqrt(cls[i].coerceIn(0f, 1f) * obj[i].coerceIn(0f, 1f))
                    if (score < scoreThreshold) continue
                    val row = i / side
                    val col = i % side
                    val j = i * 4
                    // The cell offset is in cells, so stride 16, column 5 and offset 0.5 give x =
                    // 88 in the 640 square.
                    val cx = (col + bbox[j]) * stride
                    val cy = (row + bbox[j + 1]) * stride
                    // Width and height come out as logs of size in stride units.
                    val w = exp(bbox[j + 2]) * stride
                    val h = exp(bbox[j + 3]) * stride
                    // Five points: even k are x and take the column, odd k are y and take the row.
                    val landmarks = FloatArray(10) { k -> ((if (k % 2 == 0) col else row) + kps[i * 10 + k]) * stride / ratio }
                    out.add(Box((cx - w / 2f) / ratio, (cy - h / 2f) / ratio, (cx + w / 2f) / ratio, (cy + h / 2f) / ratio, score, landmarks))
                }
            }
            // Faces from all three strides are suppressed together, so a face seen at two scales
            // is kept once.
            return nms(out, iouThreshold)
        }
    }
}
