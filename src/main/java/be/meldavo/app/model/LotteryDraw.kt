/*
 * Holds one draw's result; isValid checks its numbers against the rules of its game.
 */
package be.meldavo.app.model

import java.time.Instant

data class LotteryDraw(
    val id: String,
    val game: LotteryGame,
    val date: Instant,
    val main: List<Int>,
    val secondary: List<Int> = emptyList(),
    val bonus: Int? = null,
    val jackpotCents: Long? = null,
    val source: String = "Loterie Nationale",
) {
    /**
     * Main numbers need game.mainCount distinct values inside game.mainRange; for example, Lotto
     * needs six values from 1..45.
     */
    val isValid: Boolean get() {
        val mainOk = main.size == game.mainCount &&
            main.distinct().size == main.size &&
            main.all { it in game.mainRange }
        if (!mainOk) return false
        return when (game) {
            // Needs two distinct stars in 1..12 and no bonus.
            LotteryGame.EURO_MILLIONS ->
                secondary.size == 2 &&
                    secondary.distinct().size == 2 &&
                    secondary.all { it in 1..12 } &&
                    bonus == null
            // Needs no secondary numbers and a bonus in 1..45 that is not among the main numbers.
            LotteryGame.LOTTO ->
                secondary.isEmpty() && bonus != null && bonus in 1..45 && bonus !in main
        }
    }
}
