/*
 * Describes an upcoming draw; its results date and jackpot estimate may be null.
 */
package be.meldavo.app.model

import java.time.Instant

data class OpenDraw(
    val id: String,
    val game: LotteryGame,
    val drawDate: Instant,
    val resultsAvailableDate: Instant?,
    val estimatedJackpotCents: Long?,
)
