/*
 * Holds one finished lottery analysis; generatedAt defaults to creation time, and copy() keeps
 * that timestamp unless it is overridden.
 */
package be.meldavo.app.model

import java.time.Instant

data class AnalysisSnapshot(
    val game: LotteryGame,
    val drawCount: Int,
    val latestDraw: LotteryDraw?,
    val metrics: List<NumberMetric>,
    val secondaryMetrics: List<NumberMetric>,
    val chiSquare: Double,
    val chiSquareDegreesOfFreedom: Int,
    val uniformityMessage: String,
    val generatedAt: Instant = Instant.now()
)
