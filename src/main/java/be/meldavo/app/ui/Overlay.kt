/*
 * A closed set of cases for the view that covers the selected tab; the data objects carry nothing,
 * while the data classes carry the game, or the draw plus a returnToHistory game, that each case
 * needs.
 */
package be.meldavo.app.ui

import be.meldavo.app.model.LotteryDraw
import be.meldavo.app.model.LotteryGame

/**
 * A screen that NUMiApp shows in place of the selected tab's content.
 */
sealed interface Overlay {
    data object None : Overlay
    data class Analysis(val game: LotteryGame) : Overlay
    data class History(val game: LotteryGame) : Overlay
    data class DrawDetail(val draw: LotteryDraw, val returnToHistory: LotteryGame) : Overlay
    data object Guide : Overlay
    data object Performance : Overlay
    data object Terms : Overlay
    data object Privacy : Overlay
}
