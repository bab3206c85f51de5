/*
 * Sends debug messages, custom keys and non-fatal exceptions to Crashlytics when the build flag
 * allows it. Messages and exceptions also go to Logcat, but keys do not.
 */
package be.meldavo.app.crash

import android.util.Log
import be.meldavo.app.BuildConfig
import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashReporter {
    private const val tag = "NUMiCrash"

    /**
     * Evaluated on every access. If getInstance throws, this yields null, so each call below
     * quietly skips Crashlytics instead of failing.
     */
    private val firebase: FirebaseCrashlytics?
        get() = if (!BuildConfig.FIREBASE_CONFIGURED) {
            null
        } else {
            runCatching { FirebaseCrashlytics.getInstance() }.getOrNull()
        }

    fun log(message: String) {
        Log.d(tag, message)
        firebase?.log(message)
    }

    fun key(name: String, value: String) {
        firebase?.setCustomKey(name, value)
    }

    fun key(name: String, value: Long) {
        firebase?.setCustomKey(name, value)
    }

    fun key(name: String, value: Int) {
        firebase?.setCustomKey(name, value)
    }

    fun nonFatal(error: Throwable) {
        Log.e(tag, "Non fatal", error)
        firebase?.recordException(error)
    }

    fun testNonFatal() {
        nonFatal(IllegalStateException("NUMi Crashlytics beta test"))
    }
}
