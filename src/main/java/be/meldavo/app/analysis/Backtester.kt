/*
 * Scores the combination generator on past draws by walk-forward testing. For each recent draw, it
 * analyzes only earlier draws, generates one combination and counts the main numbers shared with
 * the real draw, then sums these into mean, best, a hit histogram and jackpot count.
 */
package be.meldavo.app.analysis

import be.meldavo.app.model.BacktestResult
import be.meldavo.app.model.LotteryDraw
import be.meldavo.app.model.LotteryGame
import kotlin.math.max

class Backtester {
    fun walkForward(game: LotteryGame, all: List<LotteryDraw>, minimumTraining: Int = 120, maxTests: Int = 80): BacktestResult {
        val draws = all.filter { it.game == game && it.isValid }.sortedBy { it.date }
        // Needs more than minimumTraining valid draws; with 120 or fewer, the result is empty.
        if (draws.size <= minimumTraining) return BacktestResult(0, 0.0, 0, 0, emptyMap())
        // With 300 draws, start = max(120, 220) = 220, so it tests the last 80. With 150 draws,
        // start is 120, so it tests 30.
        val start = max(minimumTraining, draws.size - maxTests)
        var totalHits = 0
        var best = 0
        var jackpots = 0
        val histogram = linkedMapOf<Int, Int>()
        var tests = 0

        // Train on every draw before i, then predict draw i
        for (i in start until draws.size) {
            val train = draws.subList(0, i)
            val snapshot = StatisticalEngine().analyze(game, train, train.last().date)
            // A draw with no generated combination is skipped and not counted in tests.
            val prediction = CombinationGenerator().generate(game, train, snapshot, count = 1).firstOrNull() ?: continue
            val actual = draws[i]
            val hits = prediction.main.toSet().intersect(actual.main.toSet()).size
            totalHits += hits
            best = max(best, hits)
            histogram[hits] = (histogram[hits] ?: 0) + 1
            // A jackpot needs every main number; EuroMillions also needs the same secondary set.
            if (hits == game.mainCount && (game != LotteryGame.EURO_MILLIONS || prediction.secondary.toSet() == actual.secondary.toSet())) jackpots++
            tests++
        }

        return BacktestResult(
            testedDraws = tests,
            meanMainHits = if (tests > 0) totalHits.toDouble() / tests else 0.0,
            bestMainHits = best,
            exactJackpots = jackpots,
            distribution = histogram
        )
    }
}
