/*
 * Scores a scanned ticket grid against an official draw. It counts the distinct matching numbers
 * in each pool and checks the draw's bonus against the ticket's main numbers. It then maps those
 * counts to a prize rank using the table for the draw's game, where a null rank means no winning
 * tier.
 */
package be.meldavo.app.ocr

import be.meldavo.app.model.LotteryDraw
import be.meldavo.app.model.LotteryGame
import be.meldavo.app.model.TicketGrid
import be.meldavo.app.model.TicketVerification

object TicketVerifier {
    fun verify(ticket: TicketGrid, official: LotteryDraw): TicketVerification {
        // Both sides become sets, so each number counts once and a duplicate read on the ticket
        // cannot inflate the count; e.g. ticket 3,3,7 against draw 3,7,9 gives 2.
        val mainMatches = ticket.main.toSet().intersect(official.main.toSet()).size
        val secondaryMatches = ticket.secondary.toSet().intersect(official.secondary.toSet()).size
        // A draw with no bonus number counts as no bonus match.
        val bonusMatched = official.bonus?.let { ticket.main.contains(it) } ?: false
        val rank = when (official.game) {
            LotteryGame.LOTTO -> lottoRank(mainMatches, bonusMatched)
            LotteryGame.EURO_MILLIONS -> euroRank(mainMatches, secondaryMatches)
        }
        return TicketVerification(
            game = official.game,
            main = ticket.main,
            secondary = ticket.secondary,
            mainMatches = mainMatches,
            secondaryMatches = secondaryMatches,
            bonusMatch = bonusMatched,
            rank = rank,
        )
    }

    /**
     * Two or more main matches can rank on their own, but a single main match ranks only with the
     * bonus; anything less yields null.
     */
    private fun lottoRank(main: Int, bonus: Boolean): Int? = when {
        main == 6 -> 1
        main == 5 && bonus -> 2
        main == 5 -> 3
        main == 4 && bonus -> 4
        main == 4 -> 5
        main == 3 && bonus -> 6
        main == 3 -> 7
        main == 2 && bonus -> 8
        main == 1 && bonus -> 9
        else -> null
    }

    /**
     * Each branch tests an exact pair, so order does not matter, and ranks do not follow main
     * matches alone: 3 main with 2 stars ranks 6, above 4 main with 0 stars at 7.
     */
    private fun euroRank(main: Int, stars: Int): Int? = when {
        main == 5 && stars == 2 -> 1
        main == 5 && stars == 1 -> 2
        main == 5 && stars == 0 -> 3
        main == 4 && stars == 2 -> 4
        main == 4 && stars == 1 -> 5
        main == 3 && stars == 2 -> 6
        main == 4 && stars == 0 -> 7
        main == 2 && stars == 2 -> 8
        main == 3 && stars == 1 -> 9
        main == 3 && stars == 0 -> 10
        main == 1 && stars == 2 -> 11
        main == 2 && stars == 1 -> 12
        main == 2 && stars == 0 -> 13
        else -> null
    }
}
