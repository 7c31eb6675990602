package ai.tornenix.player.sensing

import android.graphics.Bitmap
import kotlin.math.exp

/**
 * YOLOX-Nano finding people in a frame: one output tensor, 3549 rows of `cx cy w h objectness class…`,
 * one row per grid cell.
 */
class PersonDetector(
    private val model: Model,
    private val scoreThreshold: Float = 0.35f,
    private val iouThreshold: Float = 0.45f,
) {
    fun detect(frame: Bitmap): List<Box> {
        val box = Letterbox(SIZE, frame.width, frame.height)
        // single() throws unless the model gives exactly one output.
        val out = model.run(modelInput(frame, box, FILL)).values.single()
        return decode(out, box.ratio, scoreThreshold, iouThreshold)
    }

    companion object {
        /** The square YOLOX takes. */
        const val SIZE: Int = 416

        /** Pad value around the letterboxed frame: grey. */
        const val FILL: Int = 114

        /** Values per row: four box values, objectness, then 80 class scores. */
        const val COLUMNS: Int = 85

        private val STRIDES = intArrayOf(8, 16, 32)

        /** Each of the 3549 rows' grid cell and its stride's scale: 52 x 52 + 26 x 26 + 13 x 13 = 3549. */
        private val CELLS: Array<IntArray> = buildList {
            for (stride in STRIDES) {
                val side = SIZE / stride
                for (i in 0 until side * side) add(intArrayOf(i % side, i / side, stride))
            }
        }.toTypedArray()

        val ROWS = CELLS.size

        /**
         * The boxes decoded out of one output tensor: [out] the [ROWS] x [COLUMNS] values read row-major.
         * Score is objectness times the first class score; the boxes carry no keypoints.
         */
        fun decode(
            out: FloatArray,
            ratio: Float,
            scoreThreshold: Float = 0.35f,
            iouThreshold: Float = 0.45f,
        ): List<Box> {
            require(out.size == ROWS * COLUMNS) { "YOLOX-Nano gives $ROWS x $COLUMNS values, not ${out.size}" }
            val result = mutableListOf<Box>()
            for (i in 0 until ROWS) {
                val row = i * COLUMNS
                // The raw values are multiplied with no sigmoid applied. Objectness 0.7 and class
                // score 0.6 give 0.42, which passes the default 0.35.
                val score = out[row + 4] * out[row + 5]
                if (score < scoreThreshold) continue
                val (cx, cy, stride) = CELLS[i]
                // With stride 32, column 3 and offset 0.5, x is 112 in the 416 square. For a
                // 1280-wide frame (ratio 0.325) that is 344.6.
                val px = (out[row] + cx) * stride
                val py = (out[row + 1] + cy) * stride
                // Width and height are exponentials in stride units, so 0 means one stride wide.
                val w = exp(out[row + 2]) * stride
                val h = exp(out[row + 3]) * stride
                result.add(Box((px - w / 2) / ratio, (py - h / 2) / ratio, (px + w / 2) / ratio, (py + h / 2) / ratio, score, null))
            }
            return nms(result, iouThreshold)
        }
    }
}
