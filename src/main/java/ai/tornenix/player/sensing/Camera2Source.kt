package ai.tornenix.player.sensing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Range
import android.util.Size

/**
 * A [CameraSource] on [android.hardware.camera2] directly: YUV frames from an
 * ImageReader, paced, turned and handed on as bitmaps.
 */
class Camera2Source(
    private val context: Context,
    private val log: (String) -> Unit,
) : CameraSource {

    private val manager = context.getSystemService(CameraManager::class.java)

    /**
     * When set, the turn every frame uses instead of the one worked out from
     * the camera's characteristics.
     */
    @Volatile
    var turnOverride: Int? = null

    private var run: Run? = null

    @Synchronized
    override fun start(frame: (Bitmap) -> Unit, lost: (String) -> Unit) {
        // Only one Run holds the camera at a time. The old one's release is queued on its own
        // thread before the new one opens.
        run?.close()
        val started = Run(frame, lost)
        started.open()
        run = started
    }

    @Synchronized
    override fun stop() {
        run?.close()
        run = null
    }

    private inner class Run(
        private val frame: (Bitmap) -> Unit,
        private val lost: (String) -> Unit,
    ) {
        private val thread = HandlerThread("tornenix-camera").apply { start() }
        val handler = Handler(thread.looper)
        private val pacer = FramePacer()
        private var reader: ImageReader? = null

        @Volatile
        var closed = false

        var session: CameraCaptureSession? = null
        var device: CameraDevice? = null

        /** The camera is gone, whether or not it ever arrived. */
        fun fail(why: String) {
            // lost is reported at most once, and never after close, which sets the same flag.
            if (closed) return
            closed = true
            lost(why)
        }

        fun open() {
            val id = try {
                choose()
            } catch (e: CameraAccessException) {
                return fail("the cameras could not be listed: ${e.message}")
            }
            if (id == null) return fail("no camera on this box")

            val chars = try {
                manager.getCameraCharacteristics(id)
            } catch (e: CameraAccessException) {
                return fail("the camera could not be read: ${e.message}")
            }
            val size = sizeOf(chars) ?: return fail("the camera offers no YUV frames")
            val facing = chars.get(CameraCharacteristics.LENS_FACING)
            val reported = chars.get(CameraCharacteristics.SENSOR_ORIENTATION)
            val turn = turnOf(facing, reported)
            val pixels = IntArray(size.width * size.height)
            // One bitmap per frame size, reused from frame to frame; a changed
            // turn can change the size.
            val bitmaps = HashMap<Pair<Int, Int>, Bitmap>()

            // With two images, acquireLatestImage can drop an older frame in favour of the newest.
            val r = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 2)
            reader = r
            // This listener and every camera callback run on the run's own handler thread, so
            // pixels and bitmaps are touched by one thread only.
            r.setOnImageAvailableListener({ reader ->
                val image = reader.acquireLatestImage() ?: return@setOnImageAvailableListener
                // Read once per frame, so a changed override takes effect on the next frame.
                val turned = turnOverride ?: turn
                // Pace before converting: a skipped frame is only acquired and closed.
                val converted = try {
                    if (!closed && pacer.take(SystemClock.elapsedRealtime())) {
                        val planes = image.planes
                        Frames.toArgb(
                            YuvPlanes(
                                image.width, image.height,
                                planes[0].buffer, planes[0].rowStride,
                                planes[1].buffer, planes[2].buffer,
                                planes[1].rowStride, planes[1].pixelStride,
                            ),
                            turned, pixels,
                        )
                        true
                    } else {
                        false
                    }
                } finally {
                    // Closed even when conversion throws; otherwise both images stay held and the
                    // reader stops delivering.
                    image.close()
                }
                if (!converted) return@setOnImageAvailableListener
                val (width, height) = Frames.size(size.width, size.height, turned)
                // The same bitmap is handed on again and overwritten by the next frame of that
                // size.
                val bitmap = bitmaps.getOrPut(width to height) {
                    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                }
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
                frame(bitmap)
            }, handler)

            log(
                "sensing: camera $id (${facingOf(chars)}), ${size.width}x${size.height} " +
                    "turned $turn (it says ${reported ?: "nothing"})",
            )

            try {
                manager.openCamera(id, object : CameraDevice.StateCallback() {
                    override fun onOpened(camera: CameraDevice) {
                        // close may already have run its queued release with no device set, so a
                        // camera arriving afterwards is closed here.
                        if (closed) return camera.close()
                        device = camera
                        configure(camera, r, fpsOf(chars))
                    }
                    override fun onDisconnected(camera: CameraDevice) {
                        camera.close(); fail("the camera was disconnected")
                    }
                    override fun onError(camera: CameraDevice, error: Int) {
                        camera.close(); fail("the camera failed (error $error)")
                    }
                }, handler)
            } catch (e: CameraAccessException) {
                fail("the camera could not be opened: ${e.message}")
            } catch (e: SecurityException) {
                fail("the camera permission is not held")
            }
        }

        fun configure(camera: CameraDevice, r: ImageReader, fps: Range<Int>?) {
            try {
                @Suppress("DEPRECATION")
                camera.createCaptureSession(listOf(r.surface), object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(s: CameraCaptureSession) {
                        // The same race applies to a session arriving after close.
                        if (closed) return s.close()
                        session = s
                        try {
                            val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                                addTarget(r.surface)
                                // With no range listed the camera keeps its default frame rate.
                                if (fps != null) set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps)
                            }.build()
                            s.setRepeatingRequest(request, null, handler)
                        } catch (e: Exception) {
                            fail("the camera refused its frames: ${e.message}")
                        }
                    }
                    override fun onConfigureFailed(s: CameraCaptureSession) =
                        fail("the camera refused its session")
                }, handler)
            } catch (e: Exception) {
                fail("the camera refused its session: ${e.message}")
            }
        }

        /** Gives the camera back. Returns at once; the release lands behind it. */
        fun close() {
            // Set at once so the frame listener stops converting and late callbacks close what
            // they receive.
            closed = true
            // Queued behind callbacks already posted, so they finish first. quitSafely still runs
            // the messages due before it.
            handler.post {
                // Each release is guarded, so one failure does not stop the rest or leave the
                // thread running.
                runCatching { session?.close() }
                runCatching { device?.close() }
                runCatching { reader?.close() }
                thread.quitSafely()
            }
        }
    }

    /** The external (USB) camera if there is one, else the front one, else the first listed. */
    private fun choose(): String? {
        // A camera whose characteristics cannot be read has no facing, but it can still be picked
        // as the first listed.
        fun facing(id: String) =
            runCatching { manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) }
                .getOrNull()
        val ids = manager.cameraIdList.toList()
        return ids.firstOrNull { facing(it) == CameraCharacteristics.LENS_FACING_EXTERNAL }
            ?: ids.firstOrNull { facing(it) == CameraCharacteristics.LENS_FACING_FRONT }
            ?: ids.firstOrNull()
    }

    private fun facingOf(c: CameraCharacteristics) = when (c.get(CameraCharacteristics.LENS_FACING)) {
        CameraCharacteristics.LENS_FACING_BACK -> "back"
        CameraCharacteristics.LENS_FACING_FRONT -> "front"
        CameraCharacteristics.LENS_FACING_EXTERNAL -> "USB"
        else -> "unknown"
    }

    companion object {
        /** The YUV output size to read, or null when the camera offers none. */
        fun sizeOf(chars: CameraCharacteristics): Size? {
            val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return null
            val sizes = map.getOutputSizes(ImageFormat.YUV_420_888)?.toList() ?: return null
            return smallestEnough(sizes)
        }

        /** The smallest size of at least 640x360, or the largest when none is that big. */
        fun smallestEnough(sizes: List<Size>): Size? {
            // Areas are multiplied as Long so that large sizes cannot overflow Int.
            val sorted = sizes.sortedBy { it.width.toLong() * it.height }
            // From 320x240, 640x480 and 1280x720 this picks 640x480. From 320x240 and 176x144 it
            // picks 320x240. An empty list gives null.
            return sorted.firstOrNull { it.width >= 640 && it.height >= 360 }
                ?: sorted.lastOrNull()
        }

        /** The frame rate range to ask for, or null when the camera lists none. */
        fun fpsOf(chars: CameraCharacteristics): Range<Int>? {
            val ranges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                ?.toList() ?: return null
            return slowestEnough(ranges)
        }

        /** The range with the lowest ceiling that still reaches 5, the lower floor breaking ties. */
        fun slowestEnough(ranges: List<Range<Int>>): Range<Int>? =
            ranges.filter { it.upper >= 5 }
                .minWithOrNull(compareBy<Range<Int>> { it.upper }.thenBy { it.lower })

        /** Which way round the picture arrives: no turn for an external camera,
         * else the sensor orientation snapped to a quarter turn. */
        fun turnOf(facing: Int?, sensorOrientation: Int?): Int =
            if (facing == CameraCharacteristics.LENS_FACING_EXTERNAL)
                /**
                 * An external camera is never turned, whatever it reports. Otherwise -90 becomes
                 * 270, 100 snaps down to 90, and no reported value gives 0.
                 */
                0
            else
                ((sensorOrientation ?: 0) % 360 + 360) % 360 / 90 * 90
    }
}
