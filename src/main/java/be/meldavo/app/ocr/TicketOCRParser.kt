/*
 * Turns raw OCR text from a lottery ticket into a ParsedTicket. The text is upper-cased, the game
 * is chosen by keyword, a draw date is searched for, and the extractor for that game scans the
 * candidate lines for groups of numbers. Both extractors read lines through candidateLines and
 * numbers. Each keeps a set of sorted keys so that a grid printed twice is returned once. When no
 * game keyword is found, no grids are extracted, but the date and the original text are still
 * returned.
 */
package be.meldavo.app.ocr

import be.meldavo.app.model.LotteryGame
import be.meldavo.app.model.ParsedTicket
import be.meldavo.app.model.TicketGridDraft
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class TicketOCRParser {
    fun parse(text: String): ParsedTicket {
        val normalized = text.uppercase()
        val game = when {
            // EUROMILLIONS is tested before LOTTO, so a ticket that contains both words is read as
            // EuroMillions.
            normalized.contains("EUROMILLIONS") || normalized.contains("EURO MILLIONS") -> LotteryGame.EURO_MILLIONS
            normalized.contains("LOTTO") -> LotteryGame.LOTTO
            else -> null
        }
        val drawDate = parseDate(normalized)
        val grids: List<TicketGridDraft> = when (game) {
            null -> emptyList()
            LotteryGame.EURO_MILLIONS -> parseEuroMillions(normalized)
            LotteryGame.LOTTO -> parseLotto(normalized)
        }
        return ParsedTicket(game = game, drawDate = drawDate, grids = grids, rawText = text)
    }

    /**
     * Numbers outside 1..45 are dropped before windowing. For a line such as 03 60 07 12 19 25 33,
     * the 60 is removed and 3, 7, 12, 19, 25, 33 becomes the grid.
     */
    private fun parseLotto(text: String): List<TicketGridDraft> {
        val output = mutableListOf<TicketGridDraft>()
        val seen = mutableSetOf<List<Int>>()
        candidateLines(text).forEach { line ->
            val lineNumbers = numbers(line).filter { it in 1..45 }
            if (lineNumbers.size >= 6) {
                // The window slides one position at a time. A window that repeats a number, or
                // that holds the same six numbers as an earlier grid in any order, moves on to the
                // next offset.
                for (offset in 0..(lineNumbers.size - 6)) {
                    val window = lineNumbers.subList(offset, offset + 6)
                    val sorted = window.sorted()
                    if (window.distinct().size == 6 && seen.add(sorted)) {
                        // The grid keeps the printed order; only the key used for duplicates is
                        // sorted.
                        output += TicketGridDraft.from(window)
                        break
                    }
                }
            }
        }
        return output
    }

    /**
     * Two layouts are tried for every line: five main numbers followed by two stars on the same
     * line, and five main numbers with the two stars on the next line. Both layouts share one seen
     * set keyed by sorted mains and sorted stars, so a grid matched both ways is added once.
     */
    private fun parseEuroMillions(text: String): List<TicketGridDraft> {
        val lines = candidateLines(text)
        val output = mutableListOf<TicketGridDraft>()
        val seen = mutableSetOf<String>()

        lines.forEachIndexed { index, line ->
            val lineNumbers = numbers(line)
            if (lineNumbers.size >= 7) {
                // Unlike Lotto, numbers are not filtered first. Each run of seven must itself hold
                // five distinct mains in 1..50 and two distinct stars in 1..12, for example 4 17
                // 23 38 45 2 11.
                for (offset in 0..(lineNumbers.size - 7)) {
                    val main = lineNumbers.subList(offset, offset + 5)
                    val stars = lineNumbers.subList(offset + 5, offset + 7)
                    val valid = main.distinct().size == 5 && main.all { it in 1..50 } &&
                        stars.distinct().size == 2 && stars.all { it in 1..12 }
                    if (valid) {
                        val key = "${main.sorted().joinToString("-")}|${stars.sorted().joinToString("-")}"
                        if (seen.add(key)) {
                            output += TicketGridDraft.from(main, stars)
                        }
                        // The loop stops at the first valid window even when its key was already
                        // seen, so later windows on this line are not tried.
                        break
                    }
                }
            }

            // Main numbers on this line, stars on the following one
            val main = lineNumbers.filter { it in 1..50 }
            if (main.size == 5 && index + 1 < lines.size) {
                val stars = numbers(lines[index + 1]).filter { it in 1..12 }
                if (stars.size == 2) {
                    val key = "${main.sorted().joinToString("-")}|${stars.sorted().joinToString("-")}"
                    if (seen.add(key)) {
                        output += TicketGridDraft.from(main, stars)
                    }
                }
            }
        }

        return output
    }

    // Non-empty trimmed lines, skipping header/footer lines of the ticket
    private fun candidateLines(text: String): List<String> =
        text.lines()
            .map { it.trim() }
            .filter { line ->
                line.isNotEmpty() && listOf("DATE", "TIRAGE", "HEURE", "TOTAL", "MISE", "JACKPOT", "LUCKY", "MY BONUS", "PRIX", "VALID", "TERMINAL")
                    .none { line.contains(it) }
            }

    /**
     * Only standalone one- or two-digit groups count. A longer run such as 2024 yields nothing,
     * because no word boundary falls inside it.
     */
    private fun numbers(text: String): List<Int> =
        Regex("""\b\d{1,2}\b""").findAll(text).mapNotNull { it.value.toIntOrNull() }.toList()

    /**
     * Day-first dates such as 05/03/2024, read as 5 March, take priority over year-first ones. An
     * impossible day-first date such as 31/02/2024 makes LocalDate.of throw, and runCatching turns
     * that into null without trying the year-first pattern.
     */
    private fun parseDate(text: String): Instant? {
        val pattern = Regex("""\b(\d{1,2})[/-](\d{1,2})[/-](20\d{2})\b""")
        val iso = Regex("""\b(20\d{2})[/-](\d{1,2})[/-](\d{1,2})\b""")
        val dayFirst = pattern.find(text)
        val isoFirst = iso.find(text)
        val date = when {
            dayFirst != null -> runCatching {
                LocalDate.of(dayFirst.groupValues[3].toInt(), dayFirst.groupValues[2].toInt(), dayFirst.groupValues[1].toInt())
            }.getOrNull()
            isoFirst != null -> runCatching {
                LocalDate.of(isoFirst.groupValues[1].toInt(), isoFirst.groupValues[2].toInt(), isoFirst.groupValues[3].toInt())
            }.getOrNull()
            else -> null
        }
        // The date is taken as midnight in Brussels time and returned as an Instant.
        return date?.atStartOfDay(ZoneId.of("Europe/Brussels"))?.toInstant()
    }
}
