/*
 * Runs camera frames through CameraSensors, with the camera, the permission, both models and the
 * clock played by the test. The fake camera keeps the frame and lost callbacks that start hands
 * it, so calling camera.frame or camera.lost is the camera speaking. now is the clock, and ticks =
 * false leaves health checks to explicit tick calls. The pipeline factory adds the face detector
 * only when attention is asked for, so presence gives tracks without looking, and attention fills
 * it in. rules and turnedFrames check the pacing, letterbox, attention and YUV helpers directly.
 */
package ai.tornenix.player.sensing

import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.ln
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tornenix.protocol.PlayerApiHostPresence
import tornenix.protocol.PlayerApiHostSensingSourceState

/** Frames through the detectors and the tracker to presence, as CameraSensors feeds the shell; the models are played. */
@RunWith(RobolectricTestRunner::class)
class CameraSensorsTest {
    /**
     * starts counts opens. stop swaps in a no-op, so frames arriving after it are dropped.
     */
    private val camera = object : CameraSource {
        var frame: (Bitmap) -> Unit = {}
        var lost: (String) -> Unit = {}
        var starts = 0
        override fun start(frame: (Bitmap) -> Unit, lost: (String) -> Unit) { this.frame = frame; this.lost = lost; starts++ }
        override fun stop() { frame = {} }
    }
    private var now = 100_000L
    private val frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)

    /** YOLOX's one output with a person in the stride-32 cell (6, 6): 96 x 192 at 208, 208 in the 416 square. */
    private val people = object : Model {
        override fun run(input: FloatArray): Map<String, FloatArray> {
            assertEquals(416 * 416 * 3, input.size)
            val out = FloatArray(PersonDetector.ROWS * PersonDetector.COLUMNS)
            // Rows cover the 52 x 52 grid, then the 26 x 26 grid, then the 13-wide one. Cell (6,
            // 6) is therefore row 2 704 + 676 + 84 = 3 464.
            val row = (52 * 52 + 26 * 26 + 6 * 13 + 6) * PersonDetector.COLUMNS
            // Offsets of 0.5 put the centre at (6 + 0.5) x 32 = 208. Sizes are log-encoded, so ln
            // 3 and ln 6 give 3 x 32 = 96 by 6 x 32 = 192. Two scores of 0.9 follow.
            floatArrayOf(0.5f, 0.5f, ln(3f), ln(6f), 0.9f, 0.9f).copyInto(out, row)
            return mapOf("output" to out)
        }
    }

    /** YuNet's heads with one face in the stride-32 cell (col 10, row 6) of the 640 square, eyes level, nose centred. */
    private val faces = object : Model {
        override fun run(input: FloatArray) = FaceDetector.STRIDES.flatMap { s ->
            val side = 640 / s
            val cls = FloatArray(side * side)
            val bbox = FloatArray(side * side * 4)
            val kps = FloatArray(side * side * 10)
            if (s == 32) {
                // side is 20 at stride 32, so column 10, row 6 is index 130. The same array serves
                // as both cls and obj.
                val i = 6 * side + 10
                cls[i] = 0.9f
                floatArrayOf(0.5f, 0.5f, 0f, 0f).copyInto(bbox, i * 4)
                // Five landmarks as x, y pairs: eyes at y 0.3, the nose at 0.5, 0.5, and two
                // points at y 0.7. This is the layout rules() uses in pixels.
                floatArrayOf(0.3f, 0.3f, 0.7f, 0.3f, 0.5f, 0.5f, 0.35f, 0.7f, 0.65f, 0.7f).copyInto(kps, i * 10)
            }
            listOf("cls_$s" to cls, "obj_$s" to cls, "bbox_$s" to bbox, "kps_$s" to kps)
        }.toMap()
    }

    /**
     * grantAsOwner always returns false, so when held is false the screen has to be asked through
     * askWith.
     */
    private fun sensors(held: Boolean = true) = CameraSensors(
        camera,
        object : CameraPermission {
            override fun grantAsOwner() = false
            override fun held() = held
        },
        { attention -> SensingPipeline(PersonDetector(people), if (attention) FaceDetector(faces) else null) },
        {},
        { now },
        ticks = false,
    )

    private fun CameraSensors.state() = sources().single().let { it.state to it.problem }

    @Test
    fun presence() {
        val sensors = sensors()
        val heard = CopyOnWriteArrayList<PlayerApiHostPresence>()
        sensors.onPresence { heard += it }
        sensors.apply("presence")
        // Set to presence while the player is hidden, the camera stays closed. Showing the player
        // opens it once.
        assertEquals(PlayerApiHostSensingSourceState.Stopped to "the player is not on the screen", sensors.state())
        sensors.playerShown(true)
        assertEquals(1, camera.starts)
        // A track is reported once it is seen in three frames.
        repeat(3) { now += 200; camera.frame(frame) }
        // The frames are 200 ms apart, so the pacer takes all three.
        assertEquals(listOf(0, 0, 1), heard.map { it.tracks.size })
        assertEquals("camera:0", heard.last().source.id)
        // Presence runs no face detector, so looking stays null.
        assertEquals(null, heard.last().tracks.single().looking)
        assertEquals(PlayerApiHostSensingSourceState.Running to null, sensors.state())
    }

    @Test
    fun attention() {
        val sensors = sensors()
        val heard = CopyOnWriteArrayList<PlayerApiHostPresence>()
        sensors.onPresence { heard += it }
        sensors.playerShown(true)
        sensors.apply("attention")
        repeat(3) { now += 200; camera.frame(frame) }
        // The face sits in the person's upper half and looks straight on: one track, looking.
        assertEquals(true, heard.last().tracks.single().looking)
    }

    /** A camera that goes quiet is closed and tried again after 10 s; without the permission it is not opened. */
    @Test
    fun health() {
        val sensors = sensors()
        sensors.playerShown(true)
        sensors.apply("presence")
        // 15 001 ms without a frame puts the source in Failed at the next tick. A tick 10 000 ms
        // later reopens the camera, which is its second start.
        now += 15_001
        sensors.tick()
        assertEquals(PlayerApiHostSensingSourceState.Failed to "the camera sent no frame", sensors.state())
        now += 10_000
        sensors.tick()
        assertEquals(2, camera.starts)
        // A lost callback fails the source, with the camera's own text as the problem.
        camera.lost("unplugged")
        assertEquals(PlayerApiHostSensingSourceState.Failed to "unplugged", sensors.state())

        val refused = sensors(held = false)
        var asked = 0
        refused.askWith { asked++ }
        refused.playerShown(true)
        refused.apply("presence")
        // The answer comes while held is still false, so the screen is asked once and the source
        // fails with the refusal.
        refused.permissionAnswered()
        assertEquals(1, asked)
        assertEquals(PlayerApiHostSensingSourceState.Failed to "the camera permission was refused on the screen", refused.state())
    }

    /** The rules under the pipeline: frame pacing, the letterbox, and when a face counts as looking. */
    @Test
    fun rules() {
        val pacer = FramePacer()
        assertEquals(listOf(true, false, true, false, true), listOf(0L, 100, 180, 300, 400).map(pacer::take))
        val box = Letterbox(416, 1280, 720)
        // 416 / 1280 = 0.325, and 720 x 0.325 = 234, so the 1280 x 720 frame fills the square's
        // width with 234 rows of picture.
        assertEquals(Triple(0.325f, 416, 234), Triple(box.ratio, box.width, box.height))
        // A 100-pixel face with its eyes at 30 and 70. noseX 66 is 16 off centre and noseY 65 is
        // 15 below it; either one stops the face from looking.
        fun face(noseX: Float, noseY: Float) = Box(0f, 0f, 100f, 100f, 1f, floatArrayOf(30f, 30f, 70f, 30f, noseX, noseY, 35f, 70f, 65f, 70f))
        assertTrue(Attention.looking(face(50f, 50f)))
        assertFalse("turned aside", Attention.looking(face(66f, 50f)))
        assertFalse("looking down", Attention.looking(face(50f, 65f)))
        assertFalse("no landmarks", Attention.looking(Box(0f, 0f, 1f, 1f, 1f, null)))
    }

    /** A quarter turn clockwise: the frame's bottom-left pixel lands top-left. */
    @Test
    fun turnedFrames() {
        // 3 x 2, each pixel its own grey; one chroma sample, neutral.
        fun planes() = YuvPlanes(3, 2, ByteBuffer.wrap(byteArrayOf(16, 50, 100, -21, -1, 80)), 3,
            ByteBuffer.wrap(byteArrayOf(-128, -128)), ByteBuffer.wrap(byteArrayOf(-128, -128)), 2, 1)
        val flat = IntArray(6).also { Frames.toArgb(planes(), 0, it) }
        val turned = IntArray(6).also { Frames.toArgb(planes(), 90, it) }
        // The turned image is 2 wide and 3 tall. Its first row is source (row 1, col 0), then (row
        // 0, col 0), i.e. indexes 3 and 0, and so on down.
        assertEquals(listOf(3, 0, 4, 1, 5, 2).map { flat[it] }, turned.toList())
        // Luma 16 becomes opaque black, and the byte -21 (235 unsigned) becomes opaque white.
        assertEquals(0xFF000000.toInt(), flat[0])
        assertEquals(-1, flat[3])
        // A quarter turn swaps width and height.
        assertEquals(2 to 3, Frames.size(3, 2, 90))
    }
}
