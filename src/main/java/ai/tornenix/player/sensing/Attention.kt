package ai.tornenix.player.sensing

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Whether a detected face is looking at the screen, judged from its five
 * landmarks: two eyes, the nose and two mouth points.
 */
object Attention {

    /** Off from dead-on by more than this, either way, and the head is turned away. */
    const val YAW_LIMIT_DEGREES = 30.0

    /**
     * Where the nose may sit between the eye line (0) and the mouth line (1)
     * for the face to count as looking.
     */
    const val PITCH_LOW = 0.25
    const val PITCH_HIGH = 0.75

    /**
     * The landmarks are x,y pairs: eyes, nose, mouth.
     *
     * Yaw is the sideways offset of the nose from the midpoint between the
     * eyes, measured in eye spans, against a fixed depth of 0.6. Eyes with
     * no span between them read as a head turned fully away.
     */
    fun yawDegrees(m: FloatArray): Double {
        val left: Pair<Float, Float> = m[0] to m[1]
        val right: Pair<Float, Float> = m[2] to m[3]
        val nose = m[4]
        val eyeSpan = hypot((right.first - left.first).toDouble(), (right.second - left.second).toDouble())
        // A zero span would divide by zero; 90 degrees is past the yaw limit, so such a face never
        // counts as looking.
        if (eyeSpan <= 0.0) return 90.0
        val centre = (left.first + right.first) / 2f
        // Eyes at x 100 and 160 with the nose at 145 give an offset of 15/60 = 0.25 spans and
        // atan2(0.25, 0.6) ≈ 22.6 degrees. The limit is reached near 0.35 spans.
        val offset = (nose - centre) / eyeSpan
        val reference = 0.6
        return Math.toDegrees(atan2(offset, reference))
    }

    /**
     * Where the nose sits between the eye line and the mouth line.
     * When the mouth line is not below the eye line the score is 0.
     */
    fun pitchRatio(m: FloatArray): Double {
        val eyeLine = (m[1] + m[3]) / 2.0
        val mouthLine = (m[7] + m[9]) / 2.0
        val spread = mouthLine - eyeLine
        // Eyes at y 100, mouth at 160 and nose at 130 give 0.5. The 0 returned for a flat or
        // inverted spread is below PITCH_LOW, so that face is not looking.
        return if (spread > 0.0) (m[5] - eyeLine) / spread else 0.0
    }

    /**
     * True when the face has landmarks and they point at the screen;
     * a face without landmarks is not looking.
     */
    fun looking(face: Box): Boolean {
        val m = face.landmarks ?: return false
        return abs(yawDegrees(m)) <= YAW_LIMIT_DEGREES &&
            pitchRatio(m) in PITCH_LOW..PITCH_HIGH
    }
}
