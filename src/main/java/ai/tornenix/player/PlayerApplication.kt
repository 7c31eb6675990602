package ai.tornenix.player

import android.app.Application

class PlayerApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Error reports first, before anything that can fail; then the notification channel.
        ErrorReports.start(this)
        // The channel exists from process start, before any service posts to it.
        PlayerService.createChannel(this)
    }
}
