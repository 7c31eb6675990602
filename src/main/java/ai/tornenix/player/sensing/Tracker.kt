package ai.tornenix.player.sensing

import java.security.SecureRandom

/**
 * Links one frame's boxes to the tracks of earlier frames, greedily by overlap.
 */
class Tracker(
    private val iouThreshold: Float = 0.1f,
    private val maxMisses: Int = 10,
    val minHits: Int = 3,
    private val newId: () -> String = { randomId() },
) {
    class Update(
        /** Every track matched or started this frame, with its box. */
        val matched: List<Pair<Track, Box>>,
        /** Confirmed tracks that exceeded the allowed misses this frame. */
        val ended: List<Track>,
    )

    /** The current tracks, confirmed or not. */
    val tracks = ArrayList<Track>()

    // t must use the same clock as earlier calls; matching uses boxes predicted to t.
    fun update(boxes: List<Box>, t: Double): Update {
        val predicted = tracks.map { it.predicted(t) }
        val pairs = ArrayList<Triple<Float, Int, Int>>()
        predicted.forEachIndexed { i, p -> boxes.forEachIndexed { j, b -> pairs.add(Triple(p.iou(b), i, j)) } }
        // Among equal overlap, the later track and the later box are matched first.
        pairs.sortWith(compareByDescending<Triple<Float, Int, Int>> { it.first }
            .thenByDescending { it.second }
            .thenByDescending { it.third })

        val usedTracks = HashSet<Int>()
        val usedBoxes = HashSet<Int>()
        val matched = ArrayList<Pair<Track, Box>>()
        for ((iou, i, j) in pairs) {
            // Pairs come in descending overlap, so each track and box is claimed at most once, by
            // its strongest remaining partner.
            if (iou < iouThreshold || i in usedTracks || j in usedBoxes) continue
            usedTracks.add(i)
            usedBoxes.add(j)
            val track = tracks[i]
            val box = boxes[j]
            // A repeated timestamp gives dt 0, which would divide by zero; the velocity is then
            // kept.
            val dt = (t - track.lastSeen).toFloat()
            if (dt > 0) {
                // Centre displacement per second. Example: x1+x2 from 100 to 120 over 0.5 s is a
                // 10 move, so 20 per second.
                val vx = ((box.x1 + box.x2) - (track.box.x1 + track.box.x2)) / 2f / dt
                val vy = ((box.y1 + box.y2) - (track.box.y1 + track.box.y2)) / 2f / dt
                // Smooth the velocity: half the old estimate, half the new one.
                track.vx = track.vx * 0.5f + vx * 0.5f
                track.vy = track.vy * 0.5f + vy * 0.5f
            }
            track.box = box
            track.lastSeen = t
            track.hits++
            track.misses = 0
            matched.add(track to box)
        }
        /**
         * Unmatched boxes start tracks and appear in matched, so the caller can judge them this
         * frame.
         */
        boxes.indices.forEach { j ->
            if (j in usedBoxes) return@forEach
            val track = Track(boxes[j], firstSeen = t, lastSeen = t, newId())
            tracks.add(track)
            matched.add(track to boxes[j])
        }
        val kept = ArrayList<Track>()
        val ended = ArrayList<Track>()
        tracks.forEachIndexed { i, track ->
            if (i !in usedTracks && track.lastSeen != t) track.misses++
            if (track.misses > maxMisses) ended.add(track) else kept.add(track)
        }
        tracks.clear()
        tracks.addAll(kept)
        // Tracks that never reached minHits are dropped without being reported as ended.
        return Update(matched, ended.filter { it.hits >= minHits })
    }

    fun clear() {
        tracks.clear()
    }

    private companion object {
        private val random = SecureRandom()

        /** Eight random hex characters. */
        fun randomId(): String =
            ByteArray(4).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    }
}
