/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token re-runs the push setup in
 * PushManager, and each incoming message logs its data type and is shown as a result notification.
 */
package be.meldavo.app.push

import be.meldavo.app.crash.CrashReporter
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NUMiFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        CrashReporter.log("fcm_token_refreshed")
        PushManager.configure(this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        CrashReporter.log("fcm_message_received")
        val type = message.data["type"] ?: "unknown"
        CrashReporter.key("fcm_message_type", type)

        // The notification payload wins over the data payload, and fixed text is the last
        // fallback, so a message carrying neither still shows something.
        val title = message.notification?.title
            ?: message.data["title"]
            ?: "NUMi"
        val body = message.notification?.body
            ?: message.data["body"]
            ?: "Un nouveau résultat complet est disponible."
        PushManager.showResultNotification(this, title, body)
    }
}
