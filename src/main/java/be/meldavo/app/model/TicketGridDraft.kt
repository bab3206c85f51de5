/*
 * Holds free-form text for one grid and turns it into a TicketGrid only when the numbers fit the
 * game. normalized parses both texts, checks count, uniqueness and range, and returns sorted lists
 * or null. from joins lists with spaces so they parse back.
 */
package be.meldavo.app.model

import java.util.UUID

data class TicketGridDraft(
    val id: String = UUID.randomUUID().toString(),
    val mainText: String,
    val secondaryText: String = "",
) {
    fun normalized(game: LotteryGame): TicketGrid? {
        val main = numbers(mainText)
        val secondary = numbers(secondaryText)
        return when (game) {
            // Lotto ignores secondaryText entirely.
            LotteryGame.LOTTO -> {
                if (main.size == game.mainCount && main.distinct().size == game.mainCount && main.all { it in game.mainRange }) {
                    TicketGrid(main.sorted())
                } else {
                    null
                }
            }
            LotteryGame.EURO_MILLIONS -> {
                // Euro Millions needs exactly two distinct secondary numbers in 1..12, so "3 3"
                // fails the distinct check.
                if (
                    main.size == game.mainCount &&
                    main.distinct().size == game.mainCount &&
                    main.all { it in game.mainRange } &&
                    secondary.size == 2 &&
                    secondary.distinct().size == 2 &&
                    secondary.all { it in 1..12 }
                ) {
                    TicketGrid(main.sorted(), secondary.sorted())
                } else {
                    null
                }
            }
        }
    }

    companion object {
        fun from(main: List<Int>, secondary: List<Int> = emptyList()): TicketGridDraft {
            return TicketGridDraft(
                mainText = main.joinToString(" "),
                secondaryText = secondary.joinToString(" "),
            )
        }

        private fun numbers(text: String): List<Int> {
            // Takes runs of one or two digits, so "7,42" gives [7, 42] but "123" splits into 12
            // and 3.
            return Regex("""\d{1,2}""")
                .findAll(text)
                .mapNotNull { it.value.toIntOrNull() }
                .toList()
        }
    }
}
