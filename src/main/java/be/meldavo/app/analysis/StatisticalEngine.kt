/*
 * Builds a per-number statistical snapshot of one lottery game from its draw history up to a
 * cutoff instant. analyze filters and orders the draws, has metricsFor score every main and
 * secondary number, then runs a chi-square uniformity check on the main frequencies only. For
 * secondary numbers of the EURO_MILLIONS game, metricsFor consults starPoolMax and
 * expectedStarCount so each draw counts only the numbers that belonged to the pool on its date.
 */
package be.meldavo.app.analysis

import be.meldavo.app.model.AnalysisSnapshot
import be.meldavo.app.model.LotteryDraw
import be.meldavo.app.model.LotteryGame
import be.meldavo.app.model.NumberMetric
import java.time.Instant
import java.time.ZoneOffset
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

class StatisticalEngine {
    fun analyze(game: LotteryGame, allDraws: List<LotteryDraw>, asOf: Instant = Instant.now()): AnalysisSnapshot {
        // Sorting ascending puts the latest draw at the last index, which the recency weights, gap
        // and latestDraw all rely on; draws dated exactly at asOf are kept.
        val draws = allDraws
            .filter { it.game == game && !it.date.isAfter(asOf) && it.isValid }
            .sortedBy { it.date }
        val main = metricsFor(
            range = game.mainRange,
            picksPerDraw = game.mainCount,
            values = draws.map { it.main },
        )
        // Secondary numbers are scored only when the game has both a secondary range and a
        // positive count, otherwise the list is empty; only this call passes the game and dates,
        // which enables the per-date pool rule.
        val secondary = game.secondaryRange?.takeIf { game.secondaryCount > 0 }?.let { range ->
            metricsFor(range, game.secondaryCount, draws.map { it.secondary }, game, draws.map { it.date })
        }.orEmpty()

        val observed = main.map { it.frequency.toDouble() }
        // expectedEach is the mean main frequency, so the test asks whether picks spread evenly
        // over the range; max guards an empty range.
        val expectedEach = observed.sum() / max(observed.size, 1)
        val chi = observed.sumOf { if (expectedEach <= 0.0) 0.0 else ((it - expectedEach) * (it - expectedEach)) / expectedEach }
        val df = max(main.size - 1, 1)
        // Approximation de Wilson-Hilferty du score z du khi-deux.
        val zLike = ((chi / df).pow(1.0 / 3.0) - (1.0 - 2.0 / (9.0 * df))) / sqrt(2.0 / (9.0 * df))
        // The small-sample branch is checked first in the when, so fewer than 60 draws always
        // gives that message even when the statistic passes the threshold.
        val isSuspicious = zLike > 3.09
        val warning = when {
            draws.size < 60 -> "Échantillon encore trop petit pour conclure sur un biais de tirage."
            isSuspicious -> "Écart global inhabituel détecté. À contrôler sur une fenêtre indépendante avant toute interprétation."
            else -> "Aucun écart global suffisamment fort pour rejeter l'hypothèse d'un tirage uniforme."
        }
        return AnalysisSnapshot(
            game = game,
            drawCount = draws.size,
            latestDraw = draws.lastOrNull(),
            metrics = main.sortedByDescending { it.combinedScore },
            secondaryMetrics = secondary.sortedByDescending { it.combinedScore },
            chiSquare = chi,
            chiSquareDegreesOfFreedom = df,
            uniformityMessage = warning,
        )
    }

    private fun metricsFor(
        range: IntRange,
        picksPerDraw: Int,
        values: List<List<Int>>,
        ruleAwareGame: LotteryGame? = null,
        dates: List<Instant> = emptyList(),
    ): List<NumberMetric> {
        val n = values.size
        // With no draws every number gets an all-zero metric, which avoids dividing by zero in the
        // scores below.
        if (n == 0) return range.map { NumberMetric(number = it, frequency = 0, expected = 0.0, zScore = 0.0, gap = 0, recencyScore = 0.0, bayesianScore = 0.0, combinedScore = 0.0) }
        val baseProbability = picksPerDraw.toDouble() / range.count()
        val baseExpected = n * baseProbability
        val halfLife = 25.0
        val lambda = ln(2.0) / halfLife
        // Weights decay toward older draws: the latest draw weighs 1, the one 25 draws earlier
        // 0.5, the one 50 earlier 0.25.
        val weights = (0 until n).map { age -> exp(-lambda * (n - 1 - age)) }
        val totalWeight = weights.sum()
        // maxWeightedCount is the weighted count a number would reach under uniform drawing, so a
        // recency near 1 means average recent activity.
        val maxWeightedCount = totalWeight * baseProbability
        return range.map { number ->
            var frequency = 0
            var lastSeen: Int? = null
            var weightedCount = 0.0
            var exposures = 0
            var expected = baseExpected
            var probability = baseProbability
            values.forEachIndexed { index, draw ->
                if (ruleAwareGame != LotteryGame.EURO_MILLIONS || range.last > 12 || index >= dates.size) {
                    exposures += 1
                    if (draw.contains(number)) {
                        frequency += 1
                        lastSeen = index
                        weightedCount += weights[index]
                    }
                    return@forEachIndexed
                }
                // Les étoiles hors du pool en vigueur à la date du tirage ne comptent pas comme exposées.
                val maxStar = starPoolMax(dates[index])
                if (number <= maxStar) {
                    exposures += 1
                    probability = picksPerDraw.toDouble() / maxStar
                    if (draw.contains(number)) {
                        frequency += 1
                        lastSeen = index
                        weightedCount += weights[index]
                    }
                }
            }
            if (ruleAwareGame == LotteryGame.EURO_MILLIONS && range.last <= 12) {
                // The expectation sums each draw's chance for this number, so numbers missing from
                // older pools get a lower expectation.
                expected = expectedStarCount(number, dates, picksPerDraw)
            }
            // probability becomes the average chance per exposure; for plain ranges it equals
            // baseProbability.
            probability = if (exposures > 0) expected / exposures else probability
            val variance = exposures * probability * (1.0 - probability)
            val z = (frequency - expected) / sqrt(max(variance, 1e-9))
            // gap counts the draws since the number last appeared, or n if it never did.
            val gap = lastSeen?.let { n - 1 - it } ?: n
            // hotScore is the observed hit rate smoothed toward probability with 12 pseudo-draws;
            // bayesian is its relative excess over probability.
            val hotScore = (frequency + probability * 12.0) / max(frequency + probability * 12.0 + max(exposures - frequency, 0) + (1.0 - probability) * 12.0, 1e-9)
            val bayesian = (hotScore - probability) / max(probability, 1e-9)
            val expectedGap = max((1.0 / probability) - 1.0, 0.0)
            // Example: 2 picks from 12 gives probability 1/6 and expectedGap 5, so a gap of 10
            // scores (10-5)/5 = 1.
            val overdue = Stats.clamp((gap - expectedGap) / max(expectedGap, 1.0), -2.0, 3.0)
            val recency = if (maxWeightedCount > 0.0) weightedCount / maxWeightedCount else 0.0
            // combined is a weighted sum of the clamped z, bayesian, recency and overdue terms;
            // analyze sorts the metrics by it.
            val combined =
                Stats.clamp(z, -2.5, 2.5) * 0.28 +
                    Stats.clamp(bayesian * 4.0, -2.0, 2.0) * 0.30 +
                    Stats.clamp(recency - 1.0, -1.5, 1.5) * 0.24 +
                    overdue * 0.18
            NumberMetric(number, frequency, expected, z, gap, recency, bayesian, combined)
        }
    }

    private fun expectedStarCount(number: Int, dates: List<Instant>, picksPerDraw: Int): Double {
        // Each draw adds picksPerDraw/maxStar when the number lay in that draw's pool, else 0;
        // number 12 gains nothing from draws whose pool ends at 11.
        return dates.sumOf { date ->
            val maxStar = starPoolMax(date)
            if (number <= maxStar) picksPerDraw.toDouble() / maxStar else 0.0
        }
    }

    // Taille du pool d'étoiles selon la date du tirage (UTC).
    private fun starPoolMax(date: Instant): Int {
        val local = date.atOffset(ZoneOffset.UTC).toLocalDate()
        // Encoding the UTC date as year*10000 + month*100 + day lets plain integer comparisons
        // order the dates.
        val key = local.year * 10_000 + local.monthValue * 100 + local.dayOfMonth
        return when {
            key < 20110510 -> 9
            key < 20160924 -> 11
            else -> 12
        }
    }
}
