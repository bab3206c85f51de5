/*
 * Holds a stored grid with its game, numbers, a random UUID id, creation time and default label.
 */
package be.meldavo.app.model

import java.time.Instant
import java.util.UUID

data class SavedGrid(
    val id: String = UUID.randomUUID().toString(),
    val game: LotteryGame,
    val main: List<Int>,
    val secondary: List<Int>,
    val createdAt: Instant = Instant.now(),
    val label: String = "Grille recommandée",
)
