package ai.tornenix.player

import ai.tornenix.shell.Captured
import ai.tornenix.shell.Screen
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The `screenshot` Screen for the player Activity: captures the whole player window
 * via [PixelCopy]. [attach] the Activity's window once it exists; [capture] then snapshots it.
 *
 * [pixelCopy] is the capture call, injectable because [PixelCopy.request] is native and
 * unavailable on the plain JVM.
 */
class WindowScreen(
    private val pixelCopy: (Window, Bitmap, PixelCopy.OnPixelCopyFinishedListener, Handler) -> Unit =
        { window, bitmap, listener, handler -> PixelCopy.request(window, bitmap, listener, handler) },
) : Screen {
    @Volatile
    private var window: Window? = null
    // The same main-thread handler runs the copy and receives the PixelCopy result, so both touch
    // the window on the main thread.
    private val main = Handler(Looper.getMainLooper())

    /** Call once the player Activity has its window. */
    fun attach(window: Window?) {
        this.window = window
    }

    override suspend fun capture(maxWidth: Int, format: String): Captured {
        // The copy happens on the main thread and scaling on the caller's dispatcher. Compression
        // runs on IO because it is the slow step.
        val image = scaledDown(copy(), maxWidth)
        return withContext(Dispatchers.IO) { encode(image, format) }
    }

    /** Copy the window's pixels to an ARGB_8888 bitmap, on the main thread. */
    private suspend fun copy(): Bitmap = suspendCancellableCoroutine { cont ->
        main.post {
            val win = window
            val view = win?.decorView
            // A missing decor view or a zero size fails before any bitmap is allocated, since
            // there is nothing to copy.
            if (win == null || view == null || view.width <= 0 || view.height <= 0) {
                cont.resumeWithException(IllegalStateException("no player window"))
                return@post
            }
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            try {
                pixelCopy(
                    win,
                    bitmap,
                    { result ->
                        when (result) {
                            // On success the caller owns the bitmap; scaledDown and encode recycle
                            // it later.
                            PixelCopy.SUCCESS -> cont.resume(bitmap)
                            else -> {
                                bitmap.recycle()
                                cont.resumeWithException(IllegalStateException("PixelCopy failed: $result"))
                            }
                        }
                    },
                    main,
                )
            } catch (e: IllegalArgumentException) {
                // The window is detached or has no surface.
                bitmap.recycle()
                cont.resumeWithException(IllegalStateException("the player is not on the screen", e))
            }
        }
    }

    companion object {
        /** JPEG quality used for every non-PNG capture. */
        const val JPEG_QUALITY = 80

        /** Scales [full] down to [maxWidth], keeping its aspect ratio; recycles [full] when it does. */
        fun scaledDown(full: Bitmap, maxWidth: Int): Bitmap {
            // Never upscales. A bitmap already within maxWidth is returned as the same instance
            // and is not recycled.
            if (full.width <= maxWidth) return full
            val scaled = Bitmap.createScaledBitmap(
                full,
                maxWidth,
                max(1, (full.height.toDouble() * maxWidth / full.width).roundToInt()),
                true,
            )
            full.recycle()
            return scaled
        }

        /** Compresses [image] as PNG or JPEG and recycles it. */
        fun encode(image: Bitmap, format: String): Captured {
            val stream = ByteArrayOutputStream()
            // Any format other than exactly "png" is encoded as JPEG at JPEG_QUALITY. PNG ignores
            // the quality value.
            val (compressFormat, quality) = if (format == "png") {
                Bitmap.CompressFormat.PNG to 100
            } else {
                Bitmap.CompressFormat.JPEG to JPEG_QUALITY
            }
            image.compress(compressFormat, quality, stream)
            val captured = Captured(
                stream.toByteArray(),
                image.width,
                image.height,
                if (format == "png") "image/png" else "image/jpeg",
            )
            // Width and height are read before recycling, because the bitmap cannot be used
            // afterwards.
            image.recycle()
            return captured
        }
    }
}
