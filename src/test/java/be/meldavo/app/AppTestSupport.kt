/*
 * Helpers shared by the app tests. They build the JSON draw rows that LotteryApiStub serves, point
 * the app at a given API base, and add AppRule extensions that wait for start-up, click by text
 * and query what is on screen. pointAppAt must run before the activity starts, which is why the
 * tests call it while being constructed.
 */
package be.meldavo.app

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import be.meldavo.app.model.LotteryGame
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import stubs.lotteryapi.LotteryApiStub

/** A closed draw row as the lottery API stand-in serves it. */
fun closedRow(id: String, game: LotteryGame, time: Instant, main: List<Int>, secondary: List<Int> = emptyList(), bonus: Int? = null): JSONObject =
    openRow(id, game, time).put("status", "CLOSED").put("primary", JSONArray(main)).apply {
        // An empty secondary list and a null bonus leave their keys out, rather than sending an
        // empty array or null.
        if (secondary.isNotEmpty()) put("secondary", JSONArray(secondary))
        if (bonus != null) put("bonus", bonus)
    }

/**
 * Every game other than LOTTO is sent under the EuroMillions name. drawTime is the Instant's
 * ISO-8601 UTC text.
 */
fun openRow(id: String, game: LotteryGame, time: Instant): JSONObject = JSONObject()
    .put("id", id)
    .put("gameName", if (game == LotteryGame.LOTTO) "Lotto" else "Euro Millions")
    .put("drawTime", time.toString())
    .put("status", "OPEN")

const val DEAD_API = "http://127.0.0.1:9/api/v4/draw-games/draws"

/**
 * Points the app that the test starts at this lottery API. Robolectric gives each test a new
 * Application, while the lifecycle library keeps the first one in a static factory: dropping that
 * factory lets the test's view model use its own Application and storage.
 */
fun pointAppAt(url: String) {
    System.setProperty("numi.api.base", url)
    // Reflection on the private _instance field. If that field is absent, getDeclaredField throws
    // NoSuchFieldException and the test fails while being constructed.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}

/** Starts the stand-in with these rows and points the app at it. */
fun startApi(vararg rows: JSONObject): LotteryApiStub = LotteryApiStub(rows.toList()).start().also { pointAppAt(it.baseUrl) }

typealias AppRule = AndroidComposeTestRule<*, out ComponentActivity>

val AppRule.viewModel: MainViewModel
    get() = ViewModelProvider(activity)[MainViewModel::class.java]

/** Lets the splash pass and the first sync end. */
fun AppRule.startHome() {
    // 2.5 s on the Compose test clock covers the two-second splash with half a second to spare.
    mainClock.advanceTimeBy(2_500)
    // Then waits up to 30 s of real time for the status to leave the syncing text.
    waitUntil(30_000) { viewModel.syncStatus.value != "Synchronisation…" }
    waitForIdle()
}

fun AppRule.click(text: String) {
    onNodeWithText(text).performClick()
    waitForIdle()
}

/** Scrolls the screen's list to the text, then clicks it. */
fun AppRule.scrollClick(text: String) {
    // Assumes exactly one scrollable node on screen, since onNode fails when several match.
    onNode(hasScrollAction()).performScrollToNode(hasText(text))
    click(text)
}

fun AppRule.shows(text: String, substring: Boolean = false): Boolean =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
