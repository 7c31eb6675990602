package ai.tornenix.player

import ai.tornenix.shell.ErrorOutbox

import android.content.Context
import android.util.Log

import io.sentry.Hint
import io.sentry.ITransportFactory
import io.sentry.RequestDetails
import io.sentry.Sentry
import io.sentry.SentryEnvelope
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.exception.ExceptionMechanismException
import io.sentry.hints.DiskFlushNotification
import io.sentry.protocol.Mechanism
import io.sentry.protocol.SentryException
import io.sentry.transport.ITransport
import io.sentry.transport.RateLimiter
import io.sentry.util.HintUtils

import java.io.ByteArrayOutputStream
import java.io.File


/**
 * The shell's error reporting, never sent to a service.
 *
 * This is Sentry with its transport swapped at the seam the SDK provides ([io.sentry.ITransport]
 * is how every envelope leaves the process): envelopes go into [ErrorOutbox] instead.
 * Session tracking, breadcrumbs, attachments and root checks are off; ANR reporting stays on.
 */
object ErrorReports {

    /** The outbox the transport writes envelopes into, once [start] has run. */
    @Volatile
    var outbox: ErrorOutbox? = null
        /**
         * Only start assigns it.
         */
        private set

    fun start(context: Context) {
        val errors = ErrorOutbox(
            File(context.filesDir, "errors"),
            { defaultTags(context) },
            { Log.w(AndroidPlatform.TAG, it) },
        )
        // The outbox is published before init, so it is set even when Sentry fails to start.
        outbox = errors
        try {
            // init can throw. Any Throwable is caught so that startup continues.
            SentryAndroid.init(context) { configure(it, errors) }
        } catch (t: Throwable) {
            // The shell must still come up without error reporting.
            Log.w(AndroidPlatform.TAG, "the player reports none of its own errors: ${t.message ?: t}")
        }
    }

    fun configure(options: SentryAndroidOptions, outbox: ErrorOutbox): SentryAndroidOptions {
        // Without a DSN Sentry stays disabled, and report and decodeFailed would capture nothing.
        options.dsn = DSN
        // This must match the shellVersion tag in defaultTags.
        options.release = "android@${BuildConfig.VERSION_NAME}"

        // Nothing beyond the error itself is attached.
        options.isSendDefaultPii = false
        options.maxBreadcrumbs = 0
        options.isEnableAutoSessionTracking = false
        options.isSendClientReports = false
        options.isAttachStacktrace = false
        options.isAttachThreads = false
        options.isAttachScreenshot = false
        options.isAttachViewHierarchy = false
        options.isCollectAdditionalContext = false
        options.isEnableActivityLifecycleBreadcrumbs = false
        options.isEnableAppLifecycleBreadcrumbs = false
        options.isEnableSystemEventBreadcrumbs = false
        options.isEnableAppComponentBreadcrumbs = false
        options.isEnableNetworkEventBreadcrumbs = false
        options.isEnableUserInteractionBreadcrumbs = false
        options.isEnableFramesTracking = false
        options.isEnableAutoActivityLifecycleTracing = false
        options.isEnableRootCheck = false
        // Native crash tombstones are not collected either.
        options.isTombstoneEnabled = false

        // ANR stays on: a hung main thread is worth reporting.
        options.isAnrEnabled = true

        // Every envelope leaves through this factory, so none reaches the network.
        options.setTransportFactory(OutboxTransportFactory(outbox))
        return options
    }

    /**
     * Report a handled error, tagged with where it happened. Returns false when Sentry is not
     * enabled and nothing was captured.
     */
    fun report(error: Throwable, where: String): Boolean {
        // False when start never ran or init failed.
        if (!Sentry.isEnabled()) return false
        val mechanism = Mechanism().apply {
            type = where
            isHandled = true
        }
        // The wrapper carries the mechanism, so the event is marked handled and typed by where.
        Sentry.captureException(ExceptionMechanismException(mechanism, error, Thread.currentThread()))
        return true
    }

    /**
     * Report a decode failure by the error's type and package only: the event is built fresh,
     * without the message or the stack.
     */
    fun decodeFailed(error: Throwable, where: String) {
        // Nothing is captured when Sentry is not enabled.
        if (!Sentry.isEnabled()) return
        val event = SentryEvent().apply {
            level = SentryLevel.ERROR
            exceptions = listOf(SentryException().apply {
                type = error.javaClass.simpleName
                // The error's package: the only other hint at where it came from.
                module = error.javaClass.`package`?.name
                mechanism = Mechanism().apply {
                    type = where
                    isHandled = true
                }
            })
        }
        // Only the type, module and mechanism set above are in the exception.
        Sentry.captureEvent(event)
    }

    private fun defaultTags(context: Context): Map<String, String> = mapOf(
        "shell" to "android",
        "shellVersion" to BuildConfig.VERSION_NAME,
        // The hardware variant, not the OS.
        "deviceType" to (Vendors.deviceType(context) ?: "android-player"),
        "channel" to BuildConfig.FLAVOR_stack,
    )

    /** A placeholder DSN; the transport below never uses the network. */
    private val DSN = "https://" + "android@android.invalid/0"

    class OutboxTransportFactory(private val outbox: ErrorOutbox) : ITransportFactory {
        override fun create(options: SentryOptions, requestDetails: RequestDetails): ITransport =
            OutboxTransport(options, outbox)
    }

    /** Serialises each envelope into the outbox instead of sending it. */
    private class OutboxTransport(
        private val options: SentryOptions,
        private val outbox: ErrorOutbox,
    ) : ITransport {
        /**
         * The SDK consults this limiter before handing envelopes to send.
         */
        private val limiter = RateLimiter(options)

        override fun send(envelope: SentryEnvelope, hint: Hint) {
            val buffer = ByteArrayOutputStream()
            // The envelope is written with the SDK's own serializer, then stored as UTF-8 text.
            options.serializer.serialize(envelope, buffer)
            outbox.add(buffer.toString(Charsets.UTF_8.name()))
            // Mark a disk-flush hint as done, since the envelope is now stored.
            HintUtils.runIfHasType(hint, DiskFlushNotification::class.java) { it.markFlushed() }
        }

        override fun getRateLimiter() = limiter
        /**
         * Nothing is buffered: each send writes straight to the outbox, so flush and close have
         * nothing to do.
         */
        override fun flush(timeoutMillis: Long) {}
        override fun close() {}
        override fun close(isRestarting: Boolean) {}
    }
}
