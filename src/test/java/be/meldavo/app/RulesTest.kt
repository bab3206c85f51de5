/*
 * Checks the app's rule logic without UI under Robolectric. It covers draw validity per game,
 * prize ranks from the verifier, reading and normalizing typed or scanned grids, statistics,
 * suggestion generation and walk-forward backtesting on seeded history. It also covers store
 * round-trips, matching draws by date, and crash logging. Draws are built through small euro and
 * lotto helpers around a fixed base instant, so every run sees the same data.
 */
package be.meldavo.app

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import be.meldavo.app.analysis.Backtester
import be.meldavo.app.crash.CrashReporter
import be.meldavo.app.analysis.CombinationGenerator
import be.meldavo.app.analysis.StatisticalEngine
import be.meldavo.app.data.DrawRepository
import be.meldavo.app.data.EngagementStore
import be.meldavo.app.data.SavedGridStore
import be.meldavo.app.model.LotteryDraw
import be.meldavo.app.model.LotteryGame
import be.meldavo.app.model.LotteryGame.EURO_MILLIONS
import be.meldavo.app.model.LotteryGame.LOTTO
import be.meldavo.app.model.SavedGrid
import be.meldavo.app.model.SuggestedCombination
import be.meldavo.app.model.TicketGrid
import be.meldavo.app.model.TicketGridDraft
import be.meldavo.app.model.TrackedGrid
import be.meldavo.app.ocr.TicketOCRParser
import be.meldavo.app.ocr.TicketVerifier
import java.time.Duration
import java.time.Instant
import java.util.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLog

@RunWith(AndroidJUnit4::class)
class RulesTest {
    /**
     * A getter, so each access fetches the current test's application instead of keeping one.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext<Application>()
    private val t0 = Instant.parse("2018-01-02T20:00:00Z")

    private fun euro(main: List<Int>, stars: List<Int>, date: Instant = t0, id: String = "e") =
        LotteryDraw(id, EURO_MILLIONS, date, main, stars)

    private fun lotto(main: List<Int>, bonus: Int?, date: Instant = t0, id: String = "l") =
        LotteryDraw(id, LOTTO, date, main, bonus = bonus)

    /** Seeded history of valid draws on distinct dates, oldest first. */
    private fun history(game: LotteryGame, size: Int, seed: Long): List<LotteryDraw> {
        // A fixed seed gives the same draws on every run, and the dates step four days apart so no
        // two draws share a date.
        val random = Random(seed)
        return (0 until size).map { i ->
            val date = t0.plus(Duration.ofDays(4L * i))
            // Shuffling the whole main range and taking a prefix keeps the mains distinct. For
            // Lotto the seventh number becomes the bonus, so it never repeats a main, which
            // validity requires.
            val pool = game.mainRange.shuffled(random)
            if (game == EURO_MILLIONS) {
                euro(pool.take(5), (1..12).shuffled(random).take(2), date, "e$i")
            } else {
                lotto(pool.take(6), pool[6], date, "l$i")
            }
        }
    }

    @Test
    fun drawValidityFollowsEachGameRules() {
        // Each copy below changes one field of a valid draw, so each failure comes from that rule
        // alone.
        val euroOk = euro(listOf(1, 12, 23, 34, 50), listOf(1, 12))
        assertTrue(euroOk.isValid)
        assertFalse("star 13", euroOk.copy(secondary = listOf(1, 13)).isValid)
        assertFalse("bonus present", euroOk.copy(bonus = 7).isValid)
        assertFalse("four mains", euroOk.copy(main = listOf(1, 12, 23, 34)).isValid)
        assertFalse("one star", euroOk.copy(secondary = listOf(4)).isValid)

        val lottoOk = lotto(listOf(1, 9, 17, 25, 33, 45), 2)
        assertTrue(lottoOk.isValid)
        assertFalse("bonus missing", lottoOk.copy(bonus = null).isValid)
        assertFalse("bonus repeats a main", lottoOk.copy(bonus = 9).isValid)
        assertFalse("duplicate main", lottoOk.copy(main = listOf(1, 1, 17, 25, 33, 45)).isValid)
    }

    @Test
    fun verifierRanksBothGames() {
        val lottoDraw = lotto(listOf(3, 11, 19, 27, 35, 43), 8)
        // Lotto ranks as checked below: six mains is 1, five plus bonus is 2, five alone is 3, two
        // plus bonus is 8, and two without the bonus has no rank.
        fun lottoRank(vararg n: Int) = TicketVerifier.verify(TicketGrid(n.toList()), lottoDraw).rank
        assertEquals(1, lottoRank(3, 11, 19, 27, 35, 43))
        assertEquals(2, lottoRank(3, 11, 19, 27, 35, 8))
        assertEquals(3, lottoRank(3, 11, 19, 27, 35, 44))
        assertEquals(8, lottoRank(3, 11, 8, 1, 2, 4))
        assertNull(lottoRank(3, 11, 1, 2, 4, 5))

        // A ticket number equal to the bonus counts as bonusMatch, not as a main match, so this
        // grid has five main matches.
        val withBonus = TicketVerifier.verify(TicketGrid(listOf(3, 11, 19, 27, 35, 8)), lottoDraw)
        assertEquals(5, withBonus.mainMatches)
        assertEquals(0, withBonus.secondaryMatches)
        assertTrue(withBonus.bonusMatch)
        assertEquals("5 numéro(s) + complémentaire", withBonus.matchText)
        assertEquals("Rang 2 détecté", withBonus.rankText)
        val plain = TicketVerifier.verify(TicketGrid(listOf(3, 11, 1, 2, 4, 5)), lottoDraw)
        assertEquals("2 numéro(s)", plain.matchText)
        assertEquals("Pas de rang gagnant détecté", plain.rankText)

        val euroDraw = euro(listOf(4, 15, 26, 37, 48), listOf(3, 9))
        fun euroRank(main: List<Int>, stars: List<Int>) = TicketVerifier.verify(TicketGrid(main, stars), euroDraw).rank
        assertEquals(1, euroRank(listOf(48, 37, 26, 15, 4), listOf(9, 3)))
        // EuroMillions ranks as checked: 3+2 is 6, 4+0 is 7, 2+0 is 13, and 1+1 has no rank. Order
        // does not matter, since the reversed grid above still ranks 1.
        assertEquals(6, euroRank(listOf(4, 15, 26, 1, 2), listOf(3, 9)))
        assertEquals(7, euroRank(listOf(4, 15, 26, 37, 1), listOf(1, 2)))
        assertEquals(13, euroRank(listOf(4, 15, 1, 2, 5), listOf(1, 2)))
        assertNull(euroRank(listOf(4, 1, 2, 5, 6), listOf(3, 1)))

        val threePlusTwo = TicketVerifier.verify(TicketGrid(listOf(4, 15, 26, 1, 2), listOf(3, 9)), euroDraw)
        assertEquals(3, threePlusTwo.mainMatches)
        assertEquals(2, threePlusTwo.secondaryMatches)
        assertFalse(threePlusTwo.bonusMatch)
        assertEquals("3 numéro(s) + 2 étoile(s)", threePlusTwo.matchText)
    }

    @Test
    fun draftNormalizationSortsOrRejects() {
        // normalized sorts the mains. For Lotto the secondary text does not reach the result: "99
        // 7" leaves no secondary numbers.
        assertEquals(
            TicketGrid(listOf(3, 8, 17, 22, 30, 45)),
            TicketGridDraft(mainText = "45 3 17 8 22 30", secondaryText = "99 7").normalized(LOTTO),
        )
        assertEquals(
            TicketGrid(listOf(1, 7, 21, 33, 50), listOf(2, 12)),
            TicketGridDraft(mainText = "50,7 21-1 33", secondaryText = "12 * 2").normalized(EURO_MILLIONS),
        )
        // "123" is read as 12 then 3.
        assertEquals(
            TicketGrid(listOf(3, 8, 12, 17, 22, 30)),
            TicketGridDraft(mainText = "123 17 8 22 30").normalized(LOTTO),
        )
        // Lotto drafts that are rejected: one with a duplicate, one with a number above 45, and
        // one with only five numbers.
        listOf("3 3 17 8 22 30", "46 3 17 8 22 30", "3 17 8 22 30").forEach {
            assertNull(it, TicketGridDraft(mainText = it).normalized(LOTTO))
        }
        // EuroMillions drafts that are rejected, in order: star 13, main 51, duplicate main,
        // duplicate star, four mains, one star.
        listOf(
            "1 7 21 33 50" to "2 13",
            "1 7 21 33 51" to "2 12",
            "1 7 7 33 50" to "2 12",
            "1 7 21 33 50" to "2 2",
            "1 7 21 33" to "2 12",
            "1 7 21 33 50" to "2",
        ).forEach { (main, stars) ->
            assertNull("$main | $stars", TicketGridDraft(mainText = main, secondaryText = stars).normalized(EURO_MILLIONS))
        }
    }

    @Test
    fun parserReadsLottoAndEuroMillionsTickets() {
        // From the Lotto ticket, the first line is kept as given and the second comes back sorted.
        // The reversed copy of the first is not kept a second time, and the TERMINAL line with its
        // six numbers is not taken as a grid.
        val lottoTicket = """
            LOTTO
            DATE DU TIRAGE 14/12/2026
            05 12 19 27 33 41
            44 02 08 15 22 41
            41 33 27 19 12 05
            TERMINAL 01 02 03 04 05 06
            TOTAL 2,50
        """.trimIndent()
        val lotto = TicketOCRParser().parse(lottoTicket)
        assertEquals(LOTTO, lotto.game)
        // The printed draw day becomes midnight Brussels time as an Instant. In December Brussels
        // is at UTC+1, so this is 23:00 UTC the day before; in June, at UTC+2, it is 22:00 UTC.
        assertEquals(Instant.parse("2026-12-13T23:00:00Z"), lotto.drawDate)
        assertEquals(
            listOf(listOf(5, 12, 19, 27, 33, 41), listOf(2, 8, 15, 22, 41, 44)),
            lotto.grids.map { it.normalized(LOTTO)?.main },
        )

        // Stars follow an asterisk, either on the same line or on the next one. A leading letter
        // before a grid is skipped, and the TOTAL line is not read as numbers.
        val euroTicket = """
            EUROMILLIONS
            Tirage du 12/06/2026
            03 17 22 41 48 * 05 11
            A 07 14 28 33 45
            * 09 02
            TOTAL 5,00
        """.trimIndent()
        val euro = TicketOCRParser().parse(euroTicket)
        assertEquals(EURO_MILLIONS, euro.game)
        assertEquals(Instant.parse("2026-06-11T22:00:00Z"), euro.drawDate)
        assertEquals(
            listOf(
                TicketGrid(listOf(3, 17, 22, 41, 48), listOf(5, 11)),
                TicketGrid(listOf(7, 14, 28, 33, 45), listOf(2, 9)),
            ),
            euro.grids.map { it.normalized(EURO_MILLIONS) },
        )
    }

    /**
     * Requires exactly five suggestions, each for the right game, with the right count of distinct
     * mains in range and of distinct stars in 1..12.
     */
    private fun assertPlayable(game: LotteryGame, suggestions: List<SuggestedCombination>) {
        assertEquals(5, suggestions.size)
        suggestions.forEach { s ->
            assertEquals(game, s.game)
            assertEquals(game.mainCount, s.main.toSet().size)
            assertTrue(s.main.toString(), s.main.all { it in game.mainRange })
            assertEquals(game.secondaryCount, s.secondary.toSet().size)
            assertTrue(s.secondary.toString(), s.secondary.all { it in 1..12 })
        }
        // Diversified: no two suggestions share mainCount-1 mains (and, for EuroMillions, both stars).
        for (i in suggestions.indices) for (j in i + 1 until suggestions.size) {
            val a = suggestions[i]; val b = suggestions[j]
            // For Lotto both secondary lists are empty and equal, so closeness comes down to
            // sharing five of the six mains.
            val close = a.main.intersect(b.main.toSet()).size >= game.mainCount - 1 && a.secondary.toSet() == b.secondary.toSet()
            assertFalse("$a ~ $b", close)
        }
    }

    @Test
    fun analysisGenerationAndBacktestOnSyntheticHistory() {
        for (game in listOf(EURO_MILLIONS, LOTTO)) {
            val valid = history(game, 140, seed = 42L + game.ordinal)
            // One draw with duplicate mains is appended an hour after the last valid draw. The
            // counts and latestDraw below only hold if the engine leaves it out.
            val draws = valid + valid.last().copy(id = "bad", date = valid.last().date.plusSeconds(3600), main = listOf(1, 1, 2, 3, 4, 5))

            val snapshot = StatisticalEngine().analyze(game, draws)
            assertEquals(valid.size, snapshot.drawCount)
            assertEquals(valid.last(), snapshot.latestDraw)
            assertEquals(game.mainRange.toList(), snapshot.metrics.map { it.number }.sorted())
            // Each draw adds one to the frequency of each of its mains, so the frequencies sum to
            // draws × mainCount: 140 × 5 = 700 for EuroMillions and 140 × 6 = 840 for Lotto.
            assertEquals(valid.size * game.mainCount, snapshot.metrics.sumOf { it.frequency })
            val stars = if (game == EURO_MILLIONS) (1..12).toList() else emptyList()
            assertEquals(stars, snapshot.secondaryMetrics.map { it.number }.sorted())
            // Lotto has no secondary metrics, so this sum is 0, which holds only when its
            // secondaryCount is 0.
            assertEquals(valid.size * game.secondaryCount, snapshot.secondaryMetrics.sumOf { it.frequency })

            assertPlayable(game, CombinationGenerator().generate(game, draws, snapshot, 5))

            // With maxTests 2, exactly two draws are scored. The distribution's counts therefore
            // sum to 2, and the mean is the hit total divided by 2: hits 1 and 3 give {1:1, 3:1}
            // and a mean of 2.0.
            val backtest = Backtester().walkForward(game, draws, minimumTraining = 20, maxTests = 2)
            assertEquals(2, backtest.testedDraws)
            assertEquals(2, backtest.distribution.values.sum())
            assertTrue(backtest.bestMainHits in 0..game.mainCount)
            assertEquals(backtest.distribution.keys.max(), backtest.bestMainHits)
            val hits = backtest.distribution.entries.sumOf { it.key * it.value }
            assertEquals(hits / 2.0, backtest.meanMainHits, 1e-9)

            // Asking for as much training as there are valid draws leaves nothing to test. That
            // holds only if the invalid draw is never a test candidate.
            val untested = Backtester().walkForward(game, draws, minimumTraining = valid.size)
            assertEquals(0, untested.testedDraws)
            assertTrue(untested.distribution.isEmpty())
        }
    }

    @Test
    fun storesReadBackWhatTheyWrote() {
        val saved = listOf(
            SavedGrid(id = "s1", game = EURO_MILLIONS, main = listOf(4, 15, 26, 37, 48), secondary = listOf(3, 9), createdAt = Instant.parse("2026-01-02T10:15:30.123Z"), label = "Ma grille"),
            SavedGrid(id = "s2", game = LOTTO, main = listOf(1, 9, 17, 25, 33, 45), secondary = emptyList(), createdAt = t0),
        )
        // A new store instance reads back equal grids, including a createdAt with milliseconds, a
        // custom label, and a grid left at the default label.
        SavedGridStore(context).save(saved)
        assertEquals(saved, SavedGridStore(context).load())

        val store = EngagementStore(context)
        val suggestion = SuggestedCombination(game = EURO_MILLIONS, main = listOf(4, 15, 26, 37, 48), secondary = listOf(3, 9), score = 1.0, structuralScore = 0.0, sharingPenalty = 0.0, rationale = emptyList())
        // A second suggestion with the same game and numbers but another id leaves the list
        // unchanged, so duplicates are judged by content, not by id.
        val once = store.track(emptyList(), suggestion, EURO_MILLIONS)
        assertEquals(1, once.size)
        assertEquals(once, store.track(once, suggestion.copy(id = "other"), EURO_MILLIONS))
        // markPlayed returns the updated list and also stores it, since a fresh store loads the
        // same list.
        val played = store.markPlayed(once, once[0].id)
        assertTrue(played[0].isPlayed)
        assertEquals(played, EngagementStore(context).load())

        val created = Instant.parse("2026-03-03T12:00:00Z")
        val playedEuro = TrackedGrid(id = "p", game = EURO_MILLIONS, main = listOf(4, 15, 26, 37, 48), secondary = listOf(3, 9), createdAt = created, isPlayed = true)
        val idleEuro = playedEuro.copy(id = "u", isPlayed = false)
        // Only the played grid is scored, against the earliest EuroMillions draw at or after
        // createdAt. "before" is too early and the Lotto draw is another game. "next" (3 days)
        // wins over "later" (7 days) even though it comes last in the list. Against "next" the
        // grid hits mains 4 and 15 and star 9, so 2 mains and 1 star.
        val draws = listOf(
            euro(listOf(4, 15, 26, 37, 48), listOf(3, 9), created.minusSeconds(60), "before"),
            euro(listOf(4, 15, 26, 1, 2), listOf(3, 5), created.plus(Duration.ofDays(7)), "later"),
            lotto(listOf(4, 15, 26, 37, 44, 45), 1, created.plusSeconds(60)),
            euro(listOf(4, 15, 1, 2, 3), listOf(9, 12), created.plus(Duration.ofDays(3)), "next"),
        )
        val evaluated = store.evaluate(listOf(playedEuro, idleEuro), draws)
        assertEquals(2, evaluated[0].mainHits)
        assertEquals(1, evaluated[0].secondaryHits)
        assertNull(evaluated[1].mainHits)
        assertNull(evaluated[1].secondaryHits)
        assertEquals(evaluated, EngagementStore(context).load())
        // A draw at exactly createdAt counts.
        val atCreation = listOf(euro(listOf(4, 15, 26, 37, 1), listOf(2, 3), created, "same"))
        // At createdAt itself, mains 4 15 26 37 match, giving 4.
        assertEquals(4, store.evaluate(listOf(playedEuro), atCreation)[0].mainHits)
    }

    @Test
    fun drawRepositoryLoadsStoredDrawsOffline() {
        val repository = DrawRepository(context)
        assertEquals(emptyList<LotteryDraw>(), repository.load())

        // Stored JSON in the layout the repository writes: invalid entries dropped, result sorted by date.
        val json = """[
            {"id":"l1","game":"Lotto","date":"2026-06-13T19:00:00Z","main":[1,9,17,25,33,45],"secondary":[],"bonus":2,"jackpotCents":null,"source":"X"},
            {"id":"bad","game":"EuroMillions","date":"2026-06-01T19:00:00Z","main":[1,2,3,4,5],"secondary":[1,13],"bonus":null,"jackpotCents":null,"source":"X"},
            {"id":"e1","game":"EuroMillions","date":"2026-06-12T19:00:00Z","main":[4,15,26,37,48],"secondary":[3,9],"bonus":null,"jackpotCents":1700000000,"source":"X"}
        ]"""
        // Writes straight into the repository's preferences file and key, then reads through a new
        // repository. "bad" has star 13 and is dropped. The Lotto draw written first comes after
        // e1 because the result is sorted by date.
        context.getSharedPreferences("numi.draws", Context.MODE_PRIVATE).edit().putString("draws", json).commit()
        val loaded = DrawRepository(context).load()
        val e1 = LotteryDraw("e1", EURO_MILLIONS, Instant.parse("2026-06-12T19:00:00Z"), listOf(4, 15, 26, 37, 48), listOf(3, 9), null, 1_700_000_000L, "X")
        val l1 = LotteryDraw("l1", LOTTO, Instant.parse("2026-06-13T19:00:00Z"), listOf(1, 9, 17, 25, 33, 45), emptyList(), 2, null, "X")
        assertEquals(listOf(e1, l1), loaded)

        // Matching is by Brussels calendar day (UTC+2 in June).
        assertEquals(e1, repository.officialDraw(loaded, EURO_MILLIONS, Instant.parse("2026-06-11T22:30:00Z")))
        assertNull(repository.officialDraw(loaded, EURO_MILLIONS, Instant.parse("2026-06-12T22:30:00Z")))
        assertNull(repository.officialDraw(loaded, LOTTO, Instant.parse("2026-06-12T12:00:00Z")))
    }

    @Test
    fun crashReporterLogsToLogcatWithoutFirebase() {
        // CrashReporter writes under the NUMiCrash tag. log writes its message as is, and nonFatal
        // writes the fixed text "Non fatal" with the throwable attached, so the last two entries
        // are checked in that order.
        CrashReporter.log("app_started")
        CrashReporter.nonFatal(IllegalStateException("boom"))
        val logs = ShadowLog.getLogsForTag("NUMiCrash")
        assertEquals(listOf("app_started", "Non fatal"), logs.takeLast(2).map { it.msg })
        assertEquals("boom", logs.last().throwable.message)
    }
}
