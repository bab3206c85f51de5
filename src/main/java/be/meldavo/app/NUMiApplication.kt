/*
 * Logs the app start and configures push handling once per process, before any activity runs.
 */
package be.meldavo.app

import android.app.Application
import be.meldavo.app.crash.CrashReporter
import be.meldavo.app.push.PushManager

class NUMiApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashReporter.log("app_started")
        PushManager.configure(this)
    }
}
