/*
 * Drives the Scanner tab end to end under Robolectric. Each test draws text lines into a bitmap
 * and hands it back to the app as a gallery pick or a camera capture. It waits for the text to be
 * read, then checks the grids that were filled against draws served by the local API built from
 * the rows below. Each test gets a fresh instance, and so a fresh api and activity. scan always
 * comes first, since it opens the home screen and the Scanner tab whose fields verify fills.
 */
package be.meldavo.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import be.meldavo.app.model.LotteryGame.EURO_MILLIONS
import be.meldavo.app.model.LotteryGame.LOTTO
import java.io.File
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp")
class ScannerTest {
    // The ticket's draw is older than the four that the sync window brings, so checking it loads
    // its year through the paged history.
    private val api = startApi(
        closedRow("T", EURO_MILLIONS, Instant.parse("2025-12-12T20:00:00Z"), listOf(3, 17, 22, 30, 44), listOf(5, 12)),
        closedRow("L", LOTTO, Instant.parse("2025-12-13T19:00:00Z"), listOf(1, 2, 3, 4, 5, 9), bonus = 6),
        *(1..4).map { closedRow("N$it", EURO_MILLIONS, Instant.parse("2026-01-0${it}T20:00:00Z"), listOf(1, 2, 3, 4, 5), listOf(1, 2)) }.toTypedArray(),
    )

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Each test instance has its own api, and this ends it once the test is over.
     */
    @After
    fun stop() = api.stop()

    @Test
    fun ticketImageIsReadAndItsGridsChecked() {
        // The ticket holds two EuroMillions grids. The first line has numbers before the star sign
        // and stars after it; the second grid is split over two lines. The date line names draw T.
        scan("EUROMILLIONS", "TIRAGE DU 12/12/2025", "03  17  22  41  48  *  05  11", "07  12  19  33  40", "02  09", "TOTAL 5,00 EUR")
        assertTrue(compose.shows("12/12/2025"))
        // Leading zeros are gone once parsed, so 03 and 05 show as 3 and 5.
        listOf("3 17 22 41 48", "5 11", "7 12 19 33 40", "2 9").forEach { assertTrue(it, compose.shows(it)) }
        compose.click("Vérifier mes grilles")
        compose.waitUntil(30_000) { compose.shows("Vérification terminée.") }
        // Draw T is 3 17 22 30 44 with stars 5 12. The first grid shares 3, 17, 22 and star 5,
        // giving three numbers and one star; the second grid shares nothing.
        assertTrue(compose.shows("3 numéro(s) + 1 étoile(s)") && compose.shows("Rang 9 détecté"))
        assertTrue(compose.shows("0 numéro(s) + 0 étoile(s)") && compose.shows("Pas de rang gagnant détecté"))
    }

    @Test
    fun eachFailureGivesItsMessage() {
        // A blank photo gives one empty grid to fill by hand; the game stays Lotto.
        scan(camera = true)
        // Day 32 cannot be a date, so the check stops with the date message although the grid is
        // full.
        verify("32/12/2025", "1 2 3 4 5 6", "Date invalide. Utilisez le format JJ/MM/AAAA.")
        // Three numbers are fewer than the six of a Lotto row, so no grid is usable.
        verify("13/12/2025", "1 2 3", "Aucune grille exploitable. Encodez au moins les numéros principaux.")
        // No served row falls on 14/12/2025, so the check fails with the retry message.
        verify("14/12/2025", "1 2 3 4 5 6", "Impossible de vérifier les grilles. Réessayez plus tard.")
        verify("13/12/2025", "1 2 3 4 5 6", "Vérification terminée.")
        // Draw L is 1 2 3 4 5 9 with bonus 6. The grid 1 2 3 4 5 6 matches five numbers and the
        // bonus, which is reported as rank 2.
        assertTrue(compose.shows("5 numéro(s) + complémentaire") && compose.shows("Rang 2 détecté"))
        // Deleting a first grid that gave no result keeps the second grid's result.
        compose.scrollClick("Ajouter une grille manuellement")
        // With two grids there are two Numéros fields, so onAllNodes is needed. Index 0 gets a
        // two-number grid, too short to give a result, and index 1 gets the winning grid.
        compose.onAllNodes(hasSetTextAction() and hasText("Numéros", substring = true)).apply {
            get(0).performTextReplacement("7 8")
            get(1).performTextReplacement("1 2 3 4 5 6")
        }
        compose.scrollClick("Vérifier mes grilles")
        // Index 0 is the delete button of the first grid, the one without a result.
        compose.onAllNodesWithText("Supprimer cette grille")[0].performClick()
        assertTrue(compose.shows("Rang 2 détecté"))
        // A check of the other game adds its result; each result keeps the title of its own game.
        compose.click("EuroMillions")
        // The star field is filled here because verify fills only the date and the number field.
        compose.onNode(hasSetTextAction() and hasText("Étoiles", substring = true)).performTextReplacement("5 12")
        // 3 17 22 30 44 with stars 5 12 is exactly draw T: all five numbers and both stars.
        verify("12/12/2025", "3 17 22 30 44", "Rang 1 détecté")
        assertTrue(compose.shows("Résultat Lotto") && compose.shows("Résultat EuroMillions"))
    }

    /**
     * Draws the lines into a PNG and reads it in the Scanner tab: picked from the gallery, or
     * written by the camera into the file that the app hands it.
     */
    private fun scan(vararg lines: String, camera: Boolean = false) {
        compose.startHome()
        compose.click("Scanner")
        // Each line takes 70 px under a 120 px margin. Six lines give a 900 by 540 bitmap with
        // baselines at 100, 170 and so on up to 450; with no lines, the camera scan gets a blank
        // 900 by 120 image.
        val bitmap = Bitmap.createBitmap(900, 120 + 70 * lines.size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        val paint = Paint().apply { color = Color.BLACK; textSize = 56f; isAntiAlias = true }
        lines.forEachIndexed { index, line -> canvas.drawText(line, 40f, 100f + 70 * index, paint) }
        compose.click(if (camera) "Scanner avec l’appareil photo" else "Choisir une image existante")
        // Robolectric records the launch instead of running a picker or a camera, and this takes
        // that recorded request.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        // The camera gets its target through EXTRA_OUTPUT, so the image is written there. A
        // gallery pick instead gets a cache file that the test names itself and returns.
        val uri = if (camera) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!! else Uri.fromFile(File(compose.activity.cacheDir, "ticket.png"))
        compose.activity.contentResolver.openOutputStream(uri)!!.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Delivering RESULT_OK completes the request. The camera result carries no data intent
        // because the picture is already at the output uri, while the gallery result carries the
        // picked uri.
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, if (camera) null else Intent().setData(uri))
        // The long wait covers the text reading, which runs on a thread of its own.
        compose.waitUntil(60_000) { compose.shows("Lecture terminée", substring = true) }
    }

    private fun verify(date: String, numbers: String, message: String) {
        compose.onNode(hasSetTextAction() and hasText("Date du tirage")).performTextReplacement(date)
        // onNode needs exactly one match, so verify works only while a single grid is on screen.
        compose.onNode(hasSetTextAction() and hasText("Numéros", substring = true)).performTextReplacement(numbers)
        compose.click("Vérifier mes grilles")
        compose.waitUntil(30_000) { compose.shows(message) }
    }
}
