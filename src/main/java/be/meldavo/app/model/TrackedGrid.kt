/*
 * Records a saved grid of main and secondary numbers. Hit counts stay null until set, and new
 * grids start unplayed.
 */
package be.meldavo.app.model

import java.time.Instant
import java.util.UUID

data class TrackedGrid(
    val id: String = UUID.randomUUID().toString(),
    val game: LotteryGame,
    val main: List<Int>,
    val secondary: List<Int>,
    val createdAt: Instant = Instant.now(),
    val isPlayed: Boolean = false,
    val mainHits: Int? = null,
    val secondaryHits: Int? = null
)
