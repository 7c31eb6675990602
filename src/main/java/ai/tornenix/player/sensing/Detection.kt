package ai.tornenix.player.sensing

/**
 * A box found in a frame, in frame pixels, with its confidence. A face carries five landmarks as
 * x,y pairs (eyes, nose, mouth corners); a person carries none. Compared by identity.
 */
class Box(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val score: Float, val landmarks: FloatArray?) {
    val width get() = x2 - x1
    val height get() = y2 - y1

    /** The same box moved by [dx], [dy], landmarks and all. */
    fun shifted(dx: Float, dy: Float) = Box(x1 + dx, y1 + dy, x2 + dx, y2 + dy, score,
        landmarks?.let { m -> FloatArray(m.size) { m[it] + if (it % 2 == 0) dx else dy } })

    fun iou(other: Box): Float = iou(this, other)
}

/**
 * How much two boxes overlap, over their union, from 0 to 1.
 * 0 when the union is empty, since there is nothing to compare.
 */
fun iou(a: Box, b: Box): Float {
    val overlap = maxOf(0f, minOf(a.x2, b.x2) - maxOf(a.x1, b.x1)) * maxOf(0f, minOf(a.y2, b.y2) - maxOf(a.y1, b.y1))
    val union = a.width * a.height + b.width * b.height - overlap
    return if (union > 0f) overlap / union else 0f
}

/** Greedy non-maximum suppression: the most confident of an overlapping group stands, and the rest go. */
fun nms(boxes: List<Box>, iouThreshold: Float): List<Box> {
    val kept = mutableListOf<Box>()
    // The sort is stable, so among equal scores the box earlier in [boxes] is kept.
    outer@ for (box in boxes.sortedByDescending { it.score }) {
        // A box overlapping a kept one by exactly [iouThreshold] still stays.
        for (other in kept) if (iou(other, box) > iouThreshold) continue@outer
        kept.add(box)
    }
    return kept
}
