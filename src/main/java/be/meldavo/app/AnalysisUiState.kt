/*
 * Holds the immutable screen state for one analysis: the chosen game, whether a calculation is
 * running, its results and any error, with defaults meaning nothing chosen or computed yet.
 */
package be.meldavo.app

import be.meldavo.app.model.AnalysisSnapshot
import be.meldavo.app.model.BacktestResult
import be.meldavo.app.model.LotteryGame
import be.meldavo.app.model.SuggestedCombination

data class AnalysisUiState(
    val game: LotteryGame? = null,
    val calculating: Boolean = false,
    val snapshot: AnalysisSnapshot? = null,
    val suggestions: List<SuggestedCombination> = emptyList(),
    val backtest: BacktestResult? = null,
    val error: String? = null
)
