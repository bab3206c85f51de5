/*
 * Suggests lottery grids for one game from its history of valid draws. A beam search builds
 * ascending main-number sets ranked by per-number combinedScore plus pair lift. Each survivor is
 * then rescored for how well its shape matches the historical profile, its mean pair lift and a
 * penalty for commonly picked patterns. For EuroMillions the best 120 sets are crossed with every
 * star pair from 1 to 12. A greedy pass then drops grids too close to ones already kept.
 */
package be.meldavo.app.analysis

import be.meldavo.app.model.AnalysisSnapshot
import be.meldavo.app.model.LotteryDraw
import be.meldavo.app.model.LotteryGame
import be.meldavo.app.model.SuggestedCombination
import kotlin.math.ln
import kotlin.math.max

class CombinationGenerator {
    /**
     * Returns an empty list when the game has no valid draws, and may return fewer than count
     * grids. Score example: additive 2.0, pairs 0.5, structural -3.0, sharing 1.0 gives 2.0 + 0.19
     * - 3.45 - 0.42 = -1.68.
     */
    fun generate(game: LotteryGame, allDraws: List<LotteryDraw>, snapshot: AnalysisSnapshot, count: Int = 5): List<SuggestedCombination> {
        val draws = allDraws.filter { it.game == game && it.isValid }.sortedBy { it.date }
        if (draws.isEmpty()) return emptyList()
        val metrics = snapshot.metrics.associateBy { it.number }
        val pairLift = pairLiftMatrix(draws, game.mainRange, game.mainCount)
        val profile = historicalProfile(draws)
        // Beam width caps how many partial sets survive each depth, so it trades runtime against
        // how many combinations are ever considered.
        val mainWidth = if (game == LotteryGame.LOTTO) 18_000 else 12_000
        // Numbers without a metric in the snapshot score 0.0 here and in the additive term below.
        val mainCandidates = beamSearch(game.mainRange.toList(), game.mainCount, mainWidth, { metrics[it]?.combinedScore ?: 0.0 }, pairLift)
        val finalized = mainCandidates.map { numbers ->
            val structural = structureScore(numbers, profile, game)
            val sharing = humanSharingPenalty(numbers)
            val pairs = pairScore(numbers, pairLift)
            val additive = numbers.sumOf { metrics[it]?.combinedScore ?: 0.0 }
            val score = additive + 0.38 * pairs + 1.15 * structural - 0.42 * sharing
            Finalized(numbers, score, structural, sharing, rationale(numbers, snapshot, sharing))
        }.sortedByDescending { it.score }

        // Outside EuroMillions only the 500 best rescored grids reach diversification, with no
        // secondary numbers.
        if (game != LotteryGame.EURO_MILLIONS) return diversified(finalized.take(500).map { SuggestedCombination(game = game, main = it.numbers, secondary = emptyList(), score = it.score, structuralScore = it.structural, sharingPenalty = it.sharing, rationale = it.rationale) }, count)

        val starMetrics = snapshot.secondaryMetrics.associateBy { it.number }
        val starLift = starPairLiftMatrix(draws)
        // The pairs a < b over 1..12 number 66, so 120 bases yield 7,920 candidates, all sharing
        // each base's main score.
        val withStars = finalized.take(120).flatMap { base ->
            (1..11).flatMap { a -> ((a + 1)..12).map { b ->
                val starScore = (starMetrics[a]?.combinedScore ?: 0.0) + (starMetrics[b]?.combinedScore ?: 0.0) + 0.25 * (starLift[PairKey.of(a, b)] ?: 0.0)
                // Star quality is weighted by 0.65 on top of the base score, and the star sentence
                // is appended to that base's rationale.
                SuggestedCombination(game = game, main = base.numbers, secondary = listOf(a, b), score = base.score + 0.65 * starScore, structuralScore = base.structural, sharingPenalty = base.sharing, rationale = base.rationale + "Étoiles sélectionnées à partir de l’historique disponible.")
            } }
        }.sortedByDescending { it.score }
        return diversified(withStars, count)
    }

    private data class Partial(val numbers: List<Int>, val additive: Double)
    /**
     * Builds sets in ascending order. A partial extends only with numbers above its last one, and
     * the end leaves room for the picks still needed: with range ending at 45 and choose 6, the
     * first number stops at 40. Each pair's lift is added once, when its larger number joins.
     */
    private fun beamSearch(range: List<Int>, choose: Int, beamWidth: Int, individual: (Int) -> Double, pairLift: Map<PairKey, Double>): List<List<Int>> {
        var beam = listOf(Partial(emptyList(), 0.0))
        repeat(choose) { depth ->
            val next = mutableListOf<Partial>()
            val remainingAfter = choose - depth - 1
            beam.forEach { partial ->
                val start = (partial.numbers.lastOrNull() ?: 0) + 1
                val end = (range.lastOrNull() ?: 0) - remainingAfter
                for (candidate in start..end) {
                    val pairBonus = partial.numbers.sumOf { pairLift[PairKey.of(it, candidate)] ?: 0.0 }
                    next.add(Partial(partial.numbers + candidate, partial.additive + individual(candidate) + 0.24 * pairBonus))
                }
            }
            // Keeping only the top beamWidth by accumulated score makes the result greedy, so a
            // set whose early numbers score poorly can be pruned before its strong later numbers
            // are added.
            next.sortByDescending { it.additive }
            beam = if (next.size > beamWidth) next.subList(0, beamWidth).toList() else next
        }
        return beam.map { it.numbers }
    }

    private data class Profile(val sumMean: Double, val sumSD: Double, val rangeMean: Double, val rangeSD: Double, val oddDistribution: Map<Int, Double>, val lowDistribution: Map<Int, Double>, val consecutiveDistribution: Map<Int, Double>)
    /**
     * Summarizes the draws as means and spreads of sum and range, plus smoothed frequency tables
     * for odd count, low count and consecutive pairs.
     */
    private fun historicalProfile(draws: List<LotteryDraw>): Profile {
        val sums = draws.map { it.main.sum().toDouble() }
        val ranges = draws.map { ((it.main.maxOrNull() ?: 0) - (it.main.minOrNull() ?: 0)).toDouble() }
        val odd = draws.map { draw -> draw.main.count { it % 2 == 1 } }
        /**
         * "Low" means at most half the top of the range, for example at most 22 when the range
         * ends at 45.
         */
        val low = draws.map { draw -> val lowBound = draw.game.mainRange.last / 2; draw.main.count { it <= lowBound } }
        val consecutive = draws.map { consecutivePairs(it.main) }
        /**
         * Add-one smoothing over the values actually seen: for [3, 3, 2] the table is 3 → 3/5 and
         * 2 → 2/5. Values never seen have no entry.
         */
        fun dist(values: List<Int>): Map<Int, Double> { val counts = values.groupingBy { it }.eachCount(); return counts.mapValues { (it.value + 1).toDouble() / (values.size + counts.size) } }
        /**
         * Spreads are floored at 1.0, so a history with a constant sum or range still has a
         * nonzero width.
         */
        return Profile(Stats.mean(sums), Stats.stddev(sums).coerceAtLeast(1.0), Stats.mean(ranges), Stats.stddev(ranges).coerceAtLeast(1.0), dist(odd), dist(low), dist(consecutive))
    }

    /**
     * Higher is better. The Gaussian log terms reward a sum and range near the historical mean.
     * The categorical log frequencies reward common odd/low/consecutive counts, and distinct
     * decades and last digits add a small bonus.
     */
    private fun structureScore(numbers: List<Int>, profile: Profile, game: LotteryGame): Double {
        val sum = numbers.sum().toDouble(); val range = ((numbers.maxOrNull() ?: 0) - (numbers.minOrNull() ?: 0)).toDouble(); val odd = numbers.count { it % 2 == 1 }
        // Decades use (n - 1) / 10, so 10 falls in decade 0 and 11 in decade 1.
        val lowBound = game.mainRange.last / 2; val low = numbers.count { it <= lowBound }; val consecutive = consecutivePairs(numbers); val decade = numbers.map { (it - 1) / 10 }.toSet().size; val ending = numbers.map { it % 10 }.toSet().size
        val continuous = 0.55 * Stats.logGaussian(sum, profile.sumMean, profile.sumSD) + 0.45 * Stats.logGaussian(range, profile.rangeMean, profile.rangeSD)
        // A count never seen in history falls back to 0.0001, whose log is about -9.2, a heavy
        // penalty.
        val categorical = ln(profile.oddDistribution[odd] ?: 0.0001) + ln(profile.lowDistribution[low] ?: 0.0001) + 0.6 * ln(profile.consecutiveDistribution[consecutive] ?: 0.0001)
        val diversity = decade * 0.16 + ending * 0.06
        return 0.30 * categorical + continuous + diversity
    }
    private data class Finalized(val numbers: List<Int>, val score: Double, val structural: Double, val sharing: Double, val rationale: List<String>)

    /**
     * Penalizes patterns that people commonly pick: many low (date-like) numbers, repeated endings,
     * arithmetic sequences, runs, multiples of five and grids packed into few decades.
     */
    private fun humanSharingPenalty(numbers: List<Int>): Double {
        var penalty = 0.0
        /**
         * Each number at or below 31 beyond the third costs 0.32, so five such numbers add 0.64.
         */
        penalty += max(numbers.count { it <= 31 } - 3, 0) * 0.32
        /**
         * Adds 0.22 for each last digit shared by three or more numbers.
         */
        penalty += 0.22 * numbers.groupingBy { it % 10 }.eachCount().values.count { it >= 3 }
        if (isArithmetic(numbers)) penalty += 2.0
        if (consecutivePairs(numbers) >= 3) penalty += 1.2
        if (numbers.all { it % 5 == 0 }) penalty += 2.2
        if (numbers.map { (it - 1) / 10 }.toSet().size <= 2) penalty += 0.7
        return penalty
    }
    /**
     * Checks the list in its given order, so it expects sorted input, as the beam search produces.
     */
    private fun isArithmetic(numbers: List<Int>): Boolean {
        if (numbers.size < 3) return false
        val difference = numbers[1] - numbers[0]
        return numbers.zipWithNext().all { (left, right) -> right - left == difference }
    }
    /**
     * Also order-dependent: only neighbours in the list that differ by exactly 1 are counted.
     */
    private fun consecutivePairs(numbers: List<Int>): Int = numbers.zipWithNext().count { (left, right) -> right - left == 1 }

    private fun rationale(numbers: List<Int>, snapshot: AnalysisSnapshot, sharing: Double): List<String> {
        val metricMap = snapshot.metrics.associateBy { it.number }
        // Picks the two numbers with the highest combinedScore for the text. Unknown numbers rank
        // as 0.0.
        val hot = numbers.sortedByDescending { metricMap[it]?.combinedScore ?: 0.0 }.take(2)
        return buildList {
            add("Sélection calculée à partir des tirages disponibles.")
            if (hot.isNotEmpty()) add("Numéros les mieux classés dans cette grille : ${hot.joinToString(", ")}." )
            add("Répartition des numéros équilibrée par rapport aux tirages analysés.")
            add(if (sharing > 0.5) "Cette grille contient quelques regroupements plus courants." else "La grille évite les suites et regroupements trop évidents.")
        }
    }

    /**
     * The factory orders the pair, so (7, 3) and (3, 7) map to the same key.
     */
    private data class PairKey private constructor(val a: Int, val b: Int) { companion object { fun of(x: Int, y: Int) = PairKey(minOf(x, y), maxOf(x, y)) } }
    /**
     * Returns no lifts with 10 or fewer draws. Only pairs seen at least once get an entry, so
     * callers read 0.0 for the rest.
     */
    private fun pairLiftMatrix(draws: List<LotteryDraw>, range: IntRange, picks: Int): Map<PairKey, Double> {
        val n = draws.size.toDouble(); if (n <= 10) return emptyMap()
        val single = mutableMapOf<Int, Int>(); val pair = mutableMapOf<PairKey, Int>()
        draws.forEach { draw ->
            draw.main.forEach { single[it] = (single[it] ?: 0) + 1 }
            for (i in draw.main.indices) for (j in i + 1 until draw.main.size) {
                val key = PairKey.of(draw.main[i], draw.main[j]); pair[key] = (pair[key] ?: 0) + 1
            }
        }
        val output = mutableMapOf<PairKey, Double>()
        pair.forEach { (key, count) ->
            val pa = (single[key.a] ?: 0) / n; val pb = (single[key.b] ?: 0) / n; val pab = count / n
            if (pa * pb > 0.0) {
                // The 1/n terms smooth small counts. With n = 100, pa = pb = 0.1 and count 3:
                // (0.03 + 0.01) / (0.01 + 0.01) = 2, ln 2 ≈ 0.69, times reliability 0.25 ≈ 0.17.
                val lift = ln((pab + 1.0 / n) / ((pa * pb) + 1.0 / n))
                val reliability = minOf(count / 12.0, 1.0)
                output[key] = Stats.clamp(lift * reliability, -1.5, 1.5)
            }
        }
        return output
    }
    private fun starPairLiftMatrix(draws: List<LotteryDraw>): Map<PairKey, Double> {
        // Only draws with exactly two secondary numbers add to the counts, but n counts every
        // draw.
        val n = draws.size.toDouble(); if (n <= 10) return emptyMap()
        val pair = mutableMapOf<PairKey, Int>()
        draws.filter { it.secondary.size == 2 }.forEach { pair[PairKey.of(it.secondary[0], it.secondary[1])] = (pair[PairKey.of(it.secondary[0], it.secondary[1])] ?: 0) + 1 }
        // Equals 1/66, the chance of one specific pair when all 66 star pairs are equally likely.
        val expected = (2.0 / 12.0) * (1.0 / 11.0)
        return pair.mapValues { (_, count) -> Stats.clamp(ln(((count / n) + 1.0 / n) / (expected + 1.0 / n)), -1.2, 1.2) }
    }
    /**
     * Averages the lift over every pair in the grid, for example 10 pairs for five numbers, with
     * absent pairs counting as 0.0.
     */
    private fun pairScore(numbers: List<Int>, matrix: Map<PairKey, Double>): Double {
        val values = mutableListOf<Double>()
        for (i in numbers.indices) for (j in i + 1 until numbers.size) values.add(matrix[PairKey.of(numbers[i], numbers[j])] ?: 0.0)
        return Stats.mean(values)
    }
    /**
     * Walks candidates in the given best-first order and keeps one unless an already kept grid
     * shares at least mainCount - 1 main numbers with it. For EuroMillions both stars must also
     * match. With mainCount 5, sharing four mains is enough to reject.
     */
    private fun diversified(sorted: List<SuggestedCombination>, count: Int): List<SuggestedCombination> {
        val selected = mutableListOf<SuggestedCombination>()
        for (candidate in sorted) {
            val similar = selected.any { existing ->
                existing.main.toSet().intersect(candidate.main.toSet()).size >= candidate.game.mainCount - 1 &&
                    (candidate.game != LotteryGame.EURO_MILLIONS || existing.secondary.toSet().intersect(candidate.secondary.toSet()).size == 2)
            }
            if (!similar) selected += candidate
            if (selected.size >= count) break
        }
        return selected
    }
}
