/*
 * Holds a ticket's grid drafts and raw text; its game and draw date may be null.
 */
package be.meldavo.app.model

import java.time.Instant

data class ParsedTicket(
    val game: LotteryGame?,
    val drawDate: Instant?,
    val grids: List<TicketGridDraft>,
    val rawText: String,
)
