/*
 * Tests NUMiFirebaseMessagingService and the results notification channel under Robolectric.
 * Robolectric creates the application before each test, so the first test sees a channel that no
 * activity made. The message tests build a fresh created service, feed it a RemoteMessage and read
 * back what the shadow NotificationManager recorded: which title and text won, the channel, the
 * small icon and the activity a tap opens. Permission is granted or denied first, since posting
 * depends on it. Only the last test launches MainActivity and clicks through Settings.
 */
package be.meldavo.app.push

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.os.bundleOf
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import be.meldavo.app.DEAD_API
import be.meldavo.app.MainActivity
import be.meldavo.app.R
import be.meldavo.app.pointAppAt
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PushTest {
    // Launches nothing by itself: only the Settings test starts MainActivity.
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = app.getSystemService(NotificationManager::class.java)!!

    private companion object {
        const val CHANNEL = "numi_results"
    }

    /**
     * Builds a new service per call, created through Robolectric so its onCreate runs.
     */
    private fun service() =
        Robolectric.buildService(NUMiFirebaseMessagingService::class.java).create().get()

    /**
     * Lists every notification posted and not yet cancelled.
     */
    private fun posted() = shadowOf(manager).allNotifications

    /**
     * A missing title or text becomes the string null through toString, so it fails the comparison
     * instead of throwing.
     */
    private fun Notification.titleAndText() =
        extras.getCharSequence(Notification.EXTRA_TITLE).toString() to
            extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    private fun assertResultsChannelIsHigh() {
        val channel = manager.getNotificationChannel(CHANNEL)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel?.importance)
    }

    @Test
    fun appStartCreatesHighImportanceResultsChannel() {
        assertResultsChannelIsHigh()
    }

    @Test
    fun receivedMessagePostsResultNotificationWithPickedTitleAndBody() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val data = arrayOf("title" to "Data title", "body" to "Data body")
        val cases = listOf(
            // Notification fields win over data fields.
            bundleOf("gcm.n.e" to "1", "gcm.n.title" to "Notif title", "gcm.n.body" to "Notif body", *data)
                to ("Notif title" to "Notif body"),
            bundleOf(*data) to ("Data title" to "Data body"),
            bundleOf("type" to "result") to ("NUMi" to "Un nouveau résultat complet est disponible."),
        )
        for ((bundle, expected) in cases) {
            // Clearing first lets single() see only this case's notification; single() fails on
            // none or on two.
            manager.cancelAll()
            service().onMessageReceived(RemoteMessage(bundle))
            val notification = posted().single()
            assertEquals(expected, notification.titleAndText())
            assertEquals(CHANNEL, notification.channelId)
            // The icon must be the app's resource, checked both by id and by name.
            val icon = notification.smallIcon.resId
            assertEquals(R.drawable.ic_notification, icon)
            assertEquals("ic_notification", app.resources.getResourceEntryName(icon))
            // A tap must open MainActivity through an activity PendingIntent.
            val open = shadowOf(notification.contentIntent)
            assertTrue(open.isActivityIntent)
            assertEquals(MainActivity::class.java.name, open.savedIntent.component?.className)
        }
    }

    @Test
    fun nothingIsPostedWithoutNotificationPermission() {
        // Denied permission must stop the post even when the message has a valid title and body.
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        service().onMessageReceived(RemoteMessage(bundleOf("title" to "T", "body" to "B")))
        assertEquals(emptyList<Notification>(), posted())
    }

    @Test
    fun newTokenConfiguresPushAgainAndRecreatesChannel() {
        // Deleting the channel first means only onNewToken can bring it back.
        manager.deleteNotificationChannel(CHANNEL)
        assertNull(manager.getNotificationChannel(CHANNEL))
        service().onNewToken("new-token")
        assertResultsChannelIsHigh()
    }

    @Test
    fun settingsButtonPostsLocalTestNotification() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        pointAppAt(DEAD_API)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.mainClock.advanceTimeBy(2_500)
            compose.onNodeWithText("Réglages").performClick()
            val button = "Tester une notification locale"
            // The button lies below the fold, so the scrollable container is scrolled to it first.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(button))
            compose.onNodeWithText(button).performClick()
            compose.waitForIdle()
            // Exactly one notification must be posted, and it must carry this title.
            assertEquals(listOf("NUMi : notifications actives"), posted().map { it.titleAndText().first })
        }
    }
}
