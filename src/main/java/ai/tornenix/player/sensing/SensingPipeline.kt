package ai.tornenix.player.sensing

import android.graphics.Bitmap

/**
 * Person detection, optional face detection and tracking, combined into one
 * step per frame.
 */
class SensingPipeline(
    private val people: PersonDetector,
    private val faces: FaceDetector?,
    private val tracker: Tracker = Tracker(),
) {

    /** One confirmed track, and whether it is looking (null when that is unknown). */
    data class Seen(val id: String, val looking: Boolean?)

    /** The confirmed tracks in view, with the counts and boxes of this frame. */
    class Snapshot(
        val inView: List<Seen>,
        val people: Int,
        val faces: Int,
        val personBoxes: List<Box> = emptyList(),
        val faceBoxes: List<Box> = emptyList(),
    )

    /** True when a face model is present, so attention can be judged. */
    val attention: Boolean get() = faces != null

    /** Runs the models on one frame. */
    fun process(frame: Bitmap, seconds: Double): Snapshot =
        step(people.detect(frame), faces?.detect(frame).orEmpty(), seconds)

    /**
     * The same, from the boxes.
     *
     * Without faces, attention is unknown and reported as null.
     */
    fun step(persons: List<Box>, found: List<Box>, seconds: Double): Snapshot {
        // Each person gets the best-scoring unclaimed face in its upper half; no face goes to two persons.
        val faceOfPerson = HashMap<Box, Box>()
        val claimed = HashSet<Box>()
        // Higher-scoring persons choose first, so a face inside two persons' upper halves goes to
        // the stronger detection.
        for (person in persons.sortedByDescending(Box::score)) {
            val own = found
                .filter { it !in claimed && inUpperHalf(it, person) }
                .maxByOrNull(Box::score) ?: continue
            faceOfPerson[person] = own
            claimed.add(own)
        }
        // Faces without a person are tracked on their own.
        val faceOf = HashMap(faceOfPerson)
        found.forEach { if (it !in claimed) faceOf[it] = it }
        // Faces claimed by a person are left out, so one individual yields a single track that
        // follows the person box.
        val update = tracker.update(persons + found.filter { it !in claimed }, seconds)
        val looking = hashSetOf<String>()
        if (attention) {
            update.matched.forEach { (track, box) ->
                val seen = faceOf[box] ?: return@forEach
                if (Attention.looking(seen)) looking.add(track.id)
            }
        }
        // Confirmed tracks not matched this frame are still listed, and report false when
        // attention is judged, because looking holds only this frame's matches.
        val inView = tracker.tracks
            .filter { it.hits >= tracker.minHits }
            .map { Seen(it.id, if (attention) it.id in looking else null) }
        // Counts are raw detections of this frame, not tracks.
        return Snapshot(inView, persons.size, found.size, persons, found)
    }

    /** Forgets every track. */
    fun reset() = tracker.clear()

    companion object {
        /** A face belongs to a person when its centre lies in the person's upper half. */
        fun inUpperHalf(face: Box, person: Box): Boolean {
            val hx = (face.x1 + face.x2) / 2f
            val hy = (face.y1 + face.y2) / 2f
            // Ranges are inclusive, so a centre on an edge counts. Example: y1 100, height 200
            // accepts centre y from 100 to 200.
            return hx in person.x1..person.x2 &&
                hy in person.y1..(person.y1 + person.height * 0.5f)
        }
    }
}
