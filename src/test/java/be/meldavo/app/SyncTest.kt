/*
 * Checks the start-up sync and the Lotto history against the local API built from the rows below.
 * It covers what the status line counts, what a later MainViewModel reads back, how the status
 * falls back once the server is gone, and how the history lists this year and loads last year.
 * Draws are dated in the current year in Brussels time, so the outcomes hold whatever year the
 * tests run in. Each test gets a fresh server, which stop() ends afterwards.
 */
package be.meldavo.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import be.meldavo.app.data.NationalLotteryApi
import be.meldavo.app.model.LotteryGame.EURO_MILLIONS
import be.meldavo.app.model.LotteryGame.LOTTO
import be.meldavo.app.model.OpenDraw
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp")
class SyncTest {
    private val brussels = ZoneId.of("Europe/Brussels")
    private val year = LocalDate.now(brussels).year
    /**
     * Gives a draw at 20:00 Brussels time on the given day; at(1, 3) is 3 January of this year at
     * 19:00 UTC, since Brussels is one hour ahead in winter.
     */
    private fun at(month: Int, day: Int, year: Int = this.year) = LocalDate.of(year, month, day).atTime(20, 0).atZone(brussels).toInstant()

    // Five Lotto draws this year (the window fetches the four latest), two EuroMillions draws, one
    // open draw each and one Lotto draw of last year that only the paged history serves. E1 gives
    // each number as an object beside its order.
    private val api = startApi(
        *(1..5).map { closedRow("L$it", LOTTO, at(1, 3 * it), listOf(1, 2, 3, 4, 5, 5 + it), bonus = 40) }.toTypedArray(),
        closedRow("E1", EURO_MILLIONS, at(1, 2), listOf(3, 17, 22, 41, 48), listOf(5, 11)).apply {
            put("primary", JSONArray(listOf(3, 17, 22, 41, 48).mapIndexed { order, n -> JSONObject().put("number", n).put("order", order + 1) }))
        },
        closedRow("E2", EURO_MILLIONS, at(1, 6), listOf(1, 9, 22, 30, 44), listOf(2, 11)),
        openRow("E3", EURO_MILLIONS, at(12, 31)),
        openRow("L9", LOTTO, at(12, 30)),
        closedRow("OLD", LOTTO, at(1, 14, year - 1), listOf(7, 14, 21, 28, 35, 42), bonus = 1),
    )

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = api.stop()

    @Test
    fun syncMergesKeepsAndFallsBackToLocalHistory() {
        compose.startHome()
        // Lotto counts 4 of its 5 closed draws, which is what the window fetches; both
        // EuroMillions draws fit.
        assertTrue(compose.shows("Données : À jour · EuroMillions 2 · Lotto 4"))
        // 31 Dec at 20:00 is the slot of the open row E3.
        assertTrue(compose.shows("Prochain tirage") && compose.shows("31 Dec · 20:00", substring = true))
        assertTrue(compose.shows("Dernier tirage", substring = true))
        // A EuroMillions draw's published result is fetched by its game and id.
        val published = NationalLotteryApi().fetchPublishedResult(OpenDraw("E2", EURO_MILLIONS, at(1, 6), null, null))
        // E2 lists its numbers plainly, unlike E1, so this checks the plain form.
        assertEquals(listOf(1, 9, 22, 30, 44), published?.main)

        // A new start reads the merged draws back.
        val kept = setOf("L2", "L3", "L4", "L5", "E1", "E2")
        // L1 is left out as the oldest of five, and so are the open draws and OLD. Ids are
        // compared after their last '-', the part that equals the row ids.
        assertEquals(kept, MainViewModel(compose.activity.application).draws.value.map { it.id.substringAfterLast('-') }.toSet())

        // With the server down, the status falls back with the error shown, and the draws stay.
        api.stop()
        compose.onNodeWithContentDescription("Synchroniser").performClick()
        compose.waitUntil(30_000) { compose.shows("Données : Historique local") }
        assertNotNull(compose.viewModel.syncError.value)
        // The error must be both set and shown word for word on screen.
        assertTrue(compose.shows(compose.viewModel.syncError.value!!))
        assertEquals(kept, compose.viewModel.draws.value.map { it.id.substringAfterLast('-') }.toSet())
    }

    @Test
    fun historyShowsThisYearNewestFirstAndLoadsAPastYear() {
        compose.startHome()
        compose.click("Lotto")
        compose.click("Historique")
        val format = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.FRENCH)
        // Gathers every text with the year and janvier, in screen order from the top.
        val shown = compose.onAllNodesWithText(" $year", substring = true).fetchSemanticsNodes()
            .flatMap { node -> node.config[androidx.compose.ui.semantics.SemanticsProperties.Text].map { it.text } }
            .filter { it.contains("janvier") }
        // The top three are 15, 12 and 9 January, that is L5, L4 and L3, newest first, with the
        // French weekday capitalised.
        assertEquals(listOf(15, 12, 9).map { format.format(LocalDate.of(year, 1, it)).replaceFirstChar(Char::titlecase) }, shown.take(3))

        // Steps back to last year, whose draws only the paged history serves. The wait needs
        // loading to be over and January to be on screen.
        compose.click("◀")
        compose.waitUntil(30_000) { !compose.viewModel.historyLoading.value && compose.shows("Janvier") }
        // Exactly one enabled, clickable 14 must exist: OLD on 14 January of last year, the only
        // draw of that year.
        compose.onAllNodes(hasText("14") and hasClickAction() and isEnabled()).apply { assertCountEquals(1) }[0].performClick()
        compose.waitForIdle()
        assertTrue(compose.shows("Analyse jusqu’à ce tirage"))
        // Among the Lotto draws loaded, only OLD itself lies at or before OLD, so one draw is
        // analysed.
        assertTrue(compose.shows("Tirages analysés : 1"))
    }
}
