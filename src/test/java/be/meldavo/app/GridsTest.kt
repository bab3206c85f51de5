/*
 * Runs a saved grid through its whole life end to end. LotteryApiStub serves three closed
 * EuroMillions draws, the analysis suggests grids, and the first suggestion is saved, tracked and
 * marked played. A fourth draw is then added and synced, the grid is scored against it, and it is
 * finally deleted. JUnit builds a new instance per test, so each test gets a fresh server, which
 * stop() shuts down afterwards.
 */
package be.meldavo.app

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import be.meldavo.app.data.SavedGridStore
import be.meldavo.app.model.LotteryGame.EURO_MILLIONS
import java.time.Instant
import java.time.temporal.ChronoUnit.DAYS
import java.time.temporal.ChronoUnit.HOURS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h860dp")
class GridsTest {
    private val now = Instant.now()
    /**
     * The rows are dated relative to now so all three lie in the past. Row 4, added later, lies
     * two hours ahead, after the grid was saved.
     */
    private val api = startApi(
        closedRow("1", EURO_MILLIONS, now.minus(10, DAYS), listOf(3, 17, 22, 41, 48), listOf(5, 11)),
        closedRow("2", EURO_MILLIONS, now.minus(7, DAYS), listOf(1, 9, 22, 30, 44), listOf(2, 11)),
        closedRow("3", EURO_MILLIONS, now.minus(3, DAYS), listOf(6, 12, 25, 33, 50), listOf(4, 9)),
    )

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = api.stop()

    @Test
    fun suggestedGridIsSavedTrackedAndScoredAfterTheNextDraw() {
        compose.startHome()
        compose.click("GRILLE NUMi DU PROCHAIN TIRAGE")
        compose.waitUntil(60_000) { compose.shows("Pick #1") }
        val state = compose.viewModel.analysis.value
        assertEquals(3, state.snapshot!!.drawCount)
        val first = state.suggestions.first()
        // Saving twice keeps one grid.
        repeat(2) {
            compose.onAllNodesWithText("Sauvegarder cette grille")[0].performClick()
            compose.waitForIdle()
        }
        listOf("Diagnostic", "Numéros les mieux classés", "Backtest walk-forward").forEach {
            // performScrollToNode fails when no node matches, so scrolling to each section proves
            // it is there.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(it))
        }
        compose.click("Mes grilles")
        assertTrue(compose.shows("Grille recommandée · EuroMillions"))
        assertEquals(listOf(first.main to first.secondary), SavedGridStore(compose.activity).load().map { it.main to it.secondary })

        compose.click("Suivi des performances")
        compose.click("Marquer comme jouée")
        assertTrue(compose.shows("En attente du prochain tirage"))
        // Builds a draw that shares exactly three mains and one star with the grid. For mains 3 17
        // 22 41 48 and stars 5 11, otherMain starts 1, 2 and otherStar is 1, giving mains 3 17 22
        // 1 2 and stars 5 1.
        val otherMain = (1..50).filterNot { it in first.main }
        val otherStar = (1..12).first { it !in first.secondary }
        api.rows = api.rows + closedRow("4", EURO_MILLIONS, now.plus(2, HOURS), first.main.take(3) + otherMain.take(2), listOf(first.secondary[0], otherStar))
        // sync is called directly. The changed draws then restart PerformanceScreen's
        // LaunchedEffect, which scores the played grid.
        compose.viewModel.sync()
        compose.waitUntil(30_000) { compose.shows("Résultat : 3 numéro(s) + 1 étoile(s)") }

        compose.click("Mes grilles")
        compose.click("Supprimer")
        assertTrue(compose.shows("Aucune grille sauvegardée"))
        assertTrue(SavedGridStore(compose.activity).load().isEmpty())
    }
}
