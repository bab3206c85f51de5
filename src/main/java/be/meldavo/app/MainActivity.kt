/*
 * Sets up the single screen: on creation it draws edge to edge, asks for notification permission
 * when needed, then shows the Compose UI backed by a view model. The permission launcher is a
 * field, so it is registered as the activity is built and before any launch.
 */
package be.meldavo.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import be.meldavo.app.crash.CrashReporter
import be.meldavo.app.push.PushManager
import be.meldavo.app.ui.NUMiApp

class MainActivity : ComponentActivity() {
    private val notificationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        CrashReporter.key("notification_permission", if (isGranted) "granted" else "denied")
        // On a grant, push setup runs again, now that notifications are allowed. On a denial, only
        // the outcome is recorded.
        if (isGranted) {
            PushManager.configure(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        requestNotificationPermissionIfNeeded()
        setContent { NUMiApp(viewModel()) }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions never
        // prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        // If permission is already granted, no prompt shows and the callback does not run.
        if (!granted) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
