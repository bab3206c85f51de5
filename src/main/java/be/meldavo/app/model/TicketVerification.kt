/*
 * Holds a ticket's numbers with its match counts and optional rank, and builds French display
 * strings from them each time they are read.
 */
package be.meldavo.app.model

import java.util.UUID

data class TicketVerification(
    val id: String = UUID.randomUUID().toString(),
    val game: LotteryGame,
    val main: List<Int>,
    val secondary: List<Int>,
    val mainMatches: Int,
    val secondaryMatches: Int,
    val bonusMatch: Boolean,
    val rank: Int?
) {
    val matchText: String
        get() = when {
            // This case must come before the next one, which would otherwise hide a bonus match.
            secondary.isEmpty() && bonusMatch -> "$mainMatches numéro(s) + complémentaire"
            secondary.isEmpty() -> "$mainMatches numéro(s)"
            else -> "$mainMatches numéro(s) + $secondaryMatches étoile(s)"
        }

    val rankText: String
        get() = rank?.let { "Rang $it détecté" } ?: "Pas de rang gagnant détecté"
}
