/*
 * Carries one proposed grid with its numbers, a total score, a structural score, a sharing penalty
 * and rationale lines.
 */
package be.meldavo.app.model

import java.util.UUID

data class SuggestedCombination(
    val id: String = UUID.randomUUID().toString(),
    val game: LotteryGame,
    val main: List<Int>,
    val secondary: List<Int>,
    val score: Double,
    val structuralScore: Double,
    val sharingPenalty: Double,
    val rationale: List<String>,
)
