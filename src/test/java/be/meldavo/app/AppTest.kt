/*
 * Drives the whole app through Compose UI tests under Robolectric on a fixed 400×860 dp screen. It
 * covers the start-up permission request and splash handoff, opening each tab and overlay from its
 * control, and applying and keeping the appearance choice. The init block points the app at an
 * unreachable API during construction, before the rule launches the activity, so every test here
 * runs on local history only. Helpers such as startHome, click, shows and scrollClick come from
 * the shared test support.
 */
package be.meldavo.app

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import be.meldavo.app.model.AppearanceMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h860dp")
class AppTest {
    init {
        // This runs while the test instance is being constructed. That is before the rule launches
        // MainActivity, so the view model created with it already sees the unreachable base.
        pointAppAt(DEAD_API)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsToHomeAfterTheSplash() {
        // Takes the first activity started for a result and checks that it asks for
        // POST_NOTIFICATIONS and nothing else.
        val permissionRequest = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(arrayListOf(Manifest.permission.POST_NOTIFICATIONS).toString(),
            permissionRequest.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.toList().toString())
        // The splash's logo stands over Home's own until the splash fades.
        assertEquals(2, compose.onAllNodesWithContentDescription("NUMi").fetchSemanticsNodes().size)
        compose.startHome()
        // After startHome the splash is gone and only Home's logo is left, so the count of nodes
        // described as NUMi falls from two to one.
        assertEquals(1, compose.onAllNodesWithContentDescription("NUMi").fetchSemanticsNodes().size)
        listOf("Analyse", "Mes grilles", "Scanner", "Réglages", "GRILLE NUMi DU PROCHAIN TIRAGE").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        // The lottery API is out of reach here: the status falls back with the error shown.
        assertTrue(compose.shows("Données : Historique local"))
        assertTrue(compose.viewModel.syncError.value != null)
    }

    @Test
    fun eachTabAndOverlayOpensFromItsControl() {
        compose.startHome()
        compose.click("GRILLE NUMi DU PROCHAIN TIRAGE")
        compose.waitUntil(10_000) { compose.shows("Historique insuffisant.") }
        compose.click("Retour")
        compose.click("Voir les fiches explicatives")
        assertTrue(compose.shows("Fréquence"))
        compose.click("Retour")
        compose.click("Historique")
        assertTrue(compose.shows("Historique EuroMillions"))
        compose.click("⌂ menu")
        compose.click("Scanner un ticket")
        assertTrue(compose.shows("Vérifier un ticket"))
        compose.click("Mes grilles")
        assertTrue(compose.shows("Aucune grille sauvegardée"))
        compose.click("Suivi des performances")
        assertTrue(compose.shows("Aucune grille suivie"))
        compose.click("Réglages")
        assertTrue(compose.shows("Apparence"))
        compose.scrollClick("Ouvrir le guide débutant")
        assertTrue(compose.shows("Comprendre les indicateurs"))
        compose.click("Réglages")
        compose.scrollClick("Conditions d’utilisation du service")
        // LegalScreen shows the whole body in a single Text node. A numbered heading is therefore
        // only part of that node's text and needs substring matching.
        assertTrue(compose.shows("Conditions générales") && compose.shows("1. OBJET", substring = true))
        compose.click("Réglages")
        compose.scrollClick("Politique de confidentialité")
        assertTrue(compose.shows("1. MINIMISATION", substring = true))
    }

    @Test
    fun appearanceIsAppliedAndKept() {
        compose.startHome()
        compose.click("Réglages")
        compose.click("Sombre")
        // The dark scheme's background is navy and the light one's white, so the average sampled
        // luminance lands on opposite sides of the two thresholds.
        assertTrue(screenLuminance() < 0.3)
        compose.click("Clair")
        assertTrue(screenLuminance() > 0.7)
        compose.click("Sombre")
        // Once the request made at start is answered, Settings asks for the permission again.
        val atStart = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(atStart.intent, Activity.RESULT_CANCELED, null)
        compose.scrollClick("Autoriser les rappels")
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(compose.activity).nextStartedActivityForResult.intent.action)
        // A restart reads the choice back.
        assertEquals(AppearanceMode.DARK, MainViewModel(compose.activity.application).appearance.value)
    }

    /**
     * Waits for idle so the new theme has been drawn, then renders the decor view into a bitmap.
     * It averages the luminance of nine pixels spread across the width at one twelfth of the
     * height. For a 400-pixel-wide bitmap, x runs 40, 80, … 360.
     */
    private fun screenLuminance(): Double {
        compose.waitForIdle()
        val root = compose.activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val samples = (1..9).map { bitmap.getPixel(bitmap.width * it / 10, bitmap.height / 12) }
        return samples.map { Color.luminance(it).toDouble() }.average()
    }
}
