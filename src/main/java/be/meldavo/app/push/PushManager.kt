/*
 * Sets up and posts result notifications. configure creates the high-importance channel and, when
 * the build has Firebase configured, subscribes to the results topic and requests the token,
 * sending outcomes only to the crash log. showResultNotification checks the runtime permission,
 * ensures the channel exists and posts a notification that reopens MainActivity; sendLocalTest
 * reuses it with fixed text. configure also runs on every token refresh from the messaging
 * service.
 */
package be.meldavo.app.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import be.meldavo.app.BuildConfig
import be.meldavo.app.MainActivity
import be.meldavo.app.R
import be.meldavo.app.crash.CrashReporter
import com.google.firebase.messaging.FirebaseMessaging

object PushManager {
    const val CHANNEL_ID = "numi_results"
    const val TOPIC_RESULTS = "numi_results"

    fun configure(context: Context) {
        // The channel is created before the Firebase check, so local notifications still work in
        // builds without Firebase.
        createChannel(context)

        if (!BuildConfig.FIREBASE_CONFIGURED) {
            CrashReporter.log("fcm_not_configured")
            return
        }

        // Both Firebase calls are asynchronous: configure returns before they finish, and failures
        // are only reported as non-fatal, never thrown.
        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_RESULTS)
            .addOnSuccessListener { CrashReporter.log("fcm_topic_subscribed") }
            .addOnFailureListener { exception -> CrashReporter.nonFatal(exception) }

        // The token value itself is discarded; only its availability is logged.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { CrashReporter.log("fcm_token_available") }
            .addOnFailureListener { exception -> CrashReporter.nonFatal(exception) }
    }

    fun hasNotificationPermission(context: Context): Boolean {
        // Below Android 13 there is no runtime permission for posting notifications, so the check
        // passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    fun showResultNotification(
        context: Context,
        title: String,
        body: String,
        notificationId: Int = System.currentTimeMillis().toInt(),
    ) {
        if (!hasNotificationPermission(context)) {
            CrashReporter.log("notification_permission_missing")
            return
        }

        // Creating a channel that already exists only updates its name and description, so calling
        // this each time is cheap and covers the case where configure never ran.
        createChannel(context)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val openIntent = Intent(context, MainActivity::class.java).apply {
            // Clear-top with single-top brings an existing MainActivity forward instead of
            // stacking another copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, updated in place.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .build()

        manager.notify(notificationId, notification)
    }

    fun sendLocalTest(context: Context) {
        showResultNotification(
            context = context,
            title = "NUMi : notifications actives",
            body = "Test local réussi. Les résultats complets pourront être signalés par notification.",
        )
    }

    private fun createChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Résultats NUMi",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Résultats Lotto et EuroMillions complets"
        }
        manager.createNotificationChannel(channel)
    }
}
