/*
 * Carries backtest totals: draws tested, main hits, jackpots, and a distribution.
 */
package be.meldavo.app.model

data class BacktestResult(
    val testedDraws: Int,
    val meanMainHits: Double,
    val bestMainHits: Int,
    val exactJackpots: Int,
    val distribution: Map<Int, Int>
)
