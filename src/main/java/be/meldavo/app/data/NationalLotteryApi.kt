/*
 * Fetches Lotto and Euro Millions draws over HTTP as JSON and turns rows into LotteryDraw results
 * or OpenDraw descriptors. Each public fetch builds a URL from the base address, reads it through
 * requestJson, pulls row objects out with extractRows, then maps rows through parseGame, parseDate
 * and parseCompleteDraw or parseDescriptor. The parsers try many alternative key names and recurse
 * into nested objects, so rows of differing shapes are accepted. The class holds no state besides
 * the two base URLs, and every call blocks on network reads, with HTTP or JSON failures thrown to
 * the caller except for paged requests in fetchYear.
 */
package be.meldavo.app.data

import be.meldavo.app.model.LotteryDraw
import be.meldavo.app.model.LotteryGame
import be.meldavo.app.model.OpenDraw
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class NationalLotteryApi {
    // The JVM property numi.api.base points the app at another server, such as the stand-in in stubs/.
    private val base = System.getProperty("numi.api.base", "https://apim.prd.natlot.be/api/v4/draw-games/draws")
    /**
     * Paged endpoint, used only by fetchYear.
     */
    private val pageBase = "$base/page"

    /**
     * Rows without findable numbers, such as the upcoming draw the window also requests, come back
     * null from parseCompleteDraw and are dropped.
     */
    fun fetchRecentCompleteDraws(): List<LotteryDraw> {
        // Query each game separately with a small window first; fall back to
        // the broad endpoint when that yields nothing.
        val targeted = listOf(LotteryGame.LOTTO, LotteryGame.EURO_MILLIONS).flatMap { game ->
            fetchWindow(apiName = game.apiName(), previous = 4, next = 1).mapNotNull { parseCompleteDraw(it, game) }
        }.filter { it.isValid }.distinctBy { it.id }.sortedBy { it.date }
        if (targeted.isNotEmpty()) return targeted

        val json = requestJson(URL(base))
        // Rows whose game cannot be recognised are skipped, since the broad endpoint mixes games.
        return extractRows(json).mapNotNull { row ->
            val game = parseGame(row) ?: return@mapNotNull null
            parseCompleteDraw(row, game)
        }.filter { it.isValid }.distinctBy { it.id }.sortedBy { it.date }
    }

    /**
     * parseDescriptor drops rows lacking a game, date or id; no deduplication is done here.
     */
    fun fetchOpenDraws(): List<OpenDraw> {
        val url = URL("$base?next-draws=0&status=OPEN")
        return extractRows(requestJson(url)).mapNotNull(::parseDescriptor).sortedBy { it.drawDate }
    }

    fun fetchRecentDescriptors(): List<OpenDraw> {
        val lotto = fetchWindow(apiName = LotteryGame.LOTTO.apiName(), previous = 2, next = 1)
        val euro = fetchWindow(apiName = LotteryGame.EURO_MILLIONS.apiName(), previous = 2, next = 1)
        // When two rows share an id, associateBy keeps the later one, so a Euro Millions row
        // replaces a Lotto row with the same id.
        return (lotto + euro).mapNotNull(::parseDescriptor).associateBy { it.id }.values.sortedBy { it.drawDate }
    }

    fun fetchPublishedResult(descriptor: OpenDraw): LotteryDraw? {
        // The game name is a path segment here, where a space is %20 and not the form encoding's +.
        val encodedGame = URLEncoder.encode(descriptor.game.apiName(), Charsets.UTF_8.name()).replace("+", "%20")
        val url = URL("$base/$encodedGame/${descriptor.id}?lang=fr")
        val root = requestJson(url)
        // The response may be a row list or the draw object itself; the root object is used when
        // no row array is found.
        val raw = extractRows(root).firstOrNull() ?: (root as? JSONObject) ?: return null
        return parseCompleteDraw(raw, descriptor.game)?.takeIf { it.isValid }
    }

    /**
     * Scans closed draws of all games, 250 per page, keeping valid draws of the requested game
     * whose local year in Brussels matches. Paging ends on an empty page, a page shorter than 250
     * rows, after maxPages, or by the early-stop rule below.
     */
    fun fetchYear(game: LotteryGame, year: Int, maxPages: Int = 60): List<LotteryDraw> {
        val output = mutableListOf<LotteryDraw>()
        var sawRequestedYear = false
        var passedRequestedYear = false
        for (page in 0 until maxPages) {
            val url = URL("$pageBase?next-draws=0&status=CLOSED&page=$page&size=250")
            val rows = runCatching { extractRows(requestJson(url)) }.getOrElse {
                // If the first page fails, the unpaged closed-draws endpoint is tried once without
                // catching; a failure on a later page ends paging through the empty list.
                if (page == 0) extractRows(requestJson(URL("$base?next-draws=0&status=CLOSED"))) else emptyList()
            }
            if (rows.isEmpty()) break
            var pageHasNewer = false
            for (row in rows) {
                val rowGame = parseGame(row) ?: continue
                val date = parseDate(row) ?: continue
                // The Brussels zone decides the year: a draw at 23:30 UTC on 31 December is 00:30
                // on 1 January locally and counts as the next year.
                val rowYear = date.atZone(ZoneId.of("Europe/Brussels")).year
                if (rowYear > year) pageHasNewer = true
                // This flag is set only after a matching draw was kept, and rows of any game can
                // set it.
                if (rowYear < year && sawRequestedYear) passedRequestedYear = true
                if (rowGame == game && rowYear == year) {
                    parseCompleteDraw(row, game)?.let {
                        if (it.isValid) {
                            output += it
                            sawRequestedYear = true
                        }
                    }
                }
            }
            // For year 2023, a page with 2023 and 2022 rows after a match stops here; a page also
            // holding 2024 rows keeps paging.
            if (passedRequestedYear && !pageHasNewer) break
            if (rows.size < 250) break
        }
        return output.distinctBy { it.id }.sortedBy { it.date }
    }

    private fun fetchWindow(apiName: String, previous: Int, next: Int): List<JSONObject> {
        // Form encoding turns the space in "Euro Millions" into +, which a query string accepts.
        val encodedGame = URLEncoder.encode(apiName, Charsets.UTF_8.name())
        val url = URL("$base?game-names=$encodedGame&previous-draws=$previous&next-draws=$next&size=20&lang=fr")
        return extractRows(requestJson(url))
    }

    /**
     * Returns a JSONArray when the body starts with [ after leading whitespace, otherwise a
     * JSONObject; a body that is not JSON throws from the constructor. The no-cache headers ask
     * any cache between for a fresh copy, and disconnect runs even when reading fails.
     */
    private fun requestJson(url: URL): Any {
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("Pragma", "no-cache")
        }
        try {
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            return if (body.trimStart().startsWith("[")) JSONArray(body) else JSONObject(body)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * A top-level array yields its object elements. An object yields the first listed key holding
     * an array, or one holding an object with a nested listed array; keys with other values are
     * passed over. Non-object elements are dropped and anything else gives an empty list.
     */
    private fun extractRows(root: Any?): List<JSONObject> {
        when (root) {
            is JSONArray -> return (0 until root.length()).mapNotNull(root::optJSONObject)
            is JSONObject -> {
                listOf("draws", "items", "results", "content", "data").forEach { key ->
                    val value = root.opt(key)
                    when (value) {
                        is JSONArray -> return (0 until value.length()).mapNotNull(value::optJSONObject)
                        is JSONObject -> listOf("draws", "items", "results", "content").forEach { nested ->
                            val array = value.optJSONArray(nested)
                            if (array != null) return (0 until array.length()).mapNotNull(array::optJSONObject)
                        }
                    }
                }
            }
        }
        return emptyList()
    }

    private fun parseDescriptor(raw: JSONObject): OpenDraw? {
        val game = parseGame(raw) ?: return null
        val date = parseDate(raw) ?: return null
        val id = firstString(raw, listOf("id", "drawId", "draw-id")) ?: return null
        val availability = firstAny(raw, listOf("resultsAvailableTime", "resultsAvailableDate", "resultAvailableTime"))
            ?.let(::parseInstantValue)
        return OpenDraw(
            id = id,
            game = game,
            drawDate = date,
            resultsAvailableDate = availability,
            estimatedJackpotCents = firstNumber(raw, listOf("estimatedJackpot", "jackpot", "amount"))?.toLong()?.times(100)
        )
    }

    private fun parseCompleteDraw(raw: JSONObject, game: LotteryGame): LotteryDraw? {
        val date = parseDate(raw) ?: return null
        // Without an id the draw's epoch second is used, so two rows for the same instant share an
        // id.
        val id = firstString(raw, listOf("id", "drawId", "draw-id")) ?: date.epochSecond.toString()
        val jackpot = firstNumber(raw, listOf("estimatedJackpot", "jackpot", "amount"))?.toLong()
        return when (game) {
            LotteryGame.EURO_MILLIONS -> {
                val numbers = firstArray(raw, listOf("primary", "primarySelections", "primarySelection", "primaryNumbers", "mainNumbers", "winningNumbers", "numbers"), game.mainCount, game.mainRange) ?: return null
                // Stars must be exactly 2 distinct values within 1..12.
                val stars = firstArray(raw, listOf("secondary", "secondarySelections", "secondarySelection", "secondaryNumbers", "luckyStars", "stars"), 2, 1..12) ?: return null
                // The game name in the id keeps equal provider ids of different games apart.
                LotteryDraw("natlot-${game.displayName}-$id", game, date, numbers.sorted(), stars.sorted(), jackpotCents = jackpot?.times(100))
            }
            LotteryGame.LOTTO -> {
                val numbers = firstArray(raw, listOf("primary", "primarySelections", "primarySelection", "primaryNumbers", "mainNumbers", "winningNumbers", "numbers"), game.mainCount, game.mainRange) ?: return null
                // The bonus is the first value in 1..45 not among the main numbers, so a secondary
                // array repeating main numbers still yields the extra ball.
                val bonus = firstSingle(raw, listOf("bonus", "bonusNumber", "bonusBall", "secondary", "secondarySelections", "secondarySelection"), 1..45, numbers.toSet()) ?: return null
                LotteryDraw("natlot-${game.displayName}-$id", game, date, numbers.sorted(), bonus = bonus, jackpotCents = jackpot?.times(100))
            }
        }
    }

    /**
     * Labels come from the named keys; if none is present, every string in the row at any depth is
     * searched.
     */
    private fun parseGame(raw: JSONObject): LotteryGame? {
        val labels = sequenceOf("gameName", "game-name", "game", "name", "drawGame")
            .mapNotNull { raw.optString(it, null) }
            .toList()
            .ifEmpty { collectStrings(raw) }
            .joinToString(" ")
            .uppercase(Locale.ROOT)
        return when {
            // Euro Millions is tested first, so text naming both games counts as Euro Millions.
            labels.contains("EURO MILLIONS") || labels.contains("EUROMILLIONS") -> LotteryGame.EURO_MILLIONS
            labels.contains("LOTTO") -> LotteryGame.LOTTO
            else -> null
        }
    }

    /**
     * Listed keys are tried first; a present but unparseable value falls through to the next key.
     * Then nested objects, not arrays, are searched depth first in key order.
     */
    private fun parseDate(raw: JSONObject): Instant? {
        listOf("drawTime", "drawDate", "draw-date", "date", "dateTime", "drawDatetime", "closeTime").forEach { key ->
            if (raw.has(key)) parseInstantValue(raw.opt(key))?.let { return it }
        }
        raw.keys().forEach { key ->
            (raw.opt(key) as? JSONObject)?.let { nested -> parseDate(nested)?.let { return it } }
        }
        return null
    }

    private fun parseInstantValue(value: Any?): Instant? = when (value) {
        is Number -> {
            val raw = value.toLong()
            // Values above ten billion are read as milliseconds, others as seconds: 1700000000 is
            // multiplied by 1000, while 1700000000000 is used as is.
            Instant.ofEpochMilli(if (raw > 10_000_000_000L) raw else raw * 1000)
        }
        is String -> runCatching { Instant.parse(value) }.getOrElse {
            runCatching { ZonedDateTime.parse(value).toInstant() }.getOrNull()
        }
        else -> null
    }

    /** Recursively searches provider paths until exactly [expected] unique in-range numbers are found. */
    private fun firstArray(raw: Any?, keys: List<String>, expected: Int, range: IntRange): List<Int>? = when (raw) {
        is JSONObject -> {
            for (key in keys) {
                if (!raw.has(key)) continue
                // Out-of-range values and duplicates are removed before the count check, so seven
                // values with one out of range still match six expected; a key with the wrong
                // count is skipped.
                val numbers = flattenNumbers(raw.opt(key)).filter { it in range }.distinct()
                if (numbers.size == expected) return numbers
            }
            // Children are searched only after every key at this level failed, so a shallower
            // match wins.
            raw.keys().forEach { key ->
                firstArray(raw.opt(key), keys, expected, range)?.let { return it }
            }
            null
        }
        is JSONArray -> (0 until raw.length()).firstNotNullOfOrNull { firstArray(raw.opt(it), keys, expected, range) }
        else -> null
    }

    /**
     * Works like firstArray, but takes the first qualifying number instead of requiring a count.
     */
    private fun firstSingle(raw: Any?, keys: List<String>, range: IntRange, excluded: Set<Int>): Int? = when (raw) {
        is JSONObject -> {
            for (key in keys) {
                if (!raw.has(key)) continue
                flattenNumbers(raw.opt(key)).firstOrNull { it in range && it !in excluded }?.let { return it }
            }
            raw.keys().forEach { key ->
                firstSingle(raw.opt(key), keys, range, excluded)?.let { return it }
            }
            null
        }
        is JSONArray -> (0 until raw.length()).firstNotNullOfOrNull { firstSingle(raw.opt(it), keys, range, excluded) }
        else -> null
    }

    /**
     * Number.toInt truncates, and a string such as "7.5" is not an integer, so it adds nothing.
     */
    private fun flattenNumbers(raw: Any?): List<Int> = when (raw) {
        is Number -> listOf(raw.toInt())
        is String -> raw.trim().toIntOrNull()?.let(::listOf) ?: emptyList()
        is JSONArray -> (0 until raw.length()).flatMap { flattenNumbers(raw.opt(it)) }
        is JSONObject -> buildList {
            listOf("number", "value", "ball", "selection").forEach { key ->
                if (raw.has(key)) addAll(flattenNumbers(raw.opt(key)))
            }
            // Every field is read only when none of the number keys gave a value, so an order or a
            // position beside the number is not taken for a drawn number.
            if (isEmpty()) raw.keys().forEach { key -> addAll(flattenNumbers(raw.opt(key))) }
        }
        else -> emptyList()
    }

    /**
     * A JSON null prints as "null" and is rejected like a blank value; numeric ids become strings.
     */
    private fun firstString(raw: JSONObject, keys: List<String>): String? = keys.firstNotNullOfOrNull { key ->
        if (raw.has(key)) raw.opt(key)?.toString()?.takeIf { it.isNotBlank() && it != "null" } else null
    }

    /**
     * Numeric strings are parsed as Double; a non-numeric value moves on to the next key.
     */
    private fun firstNumber(raw: JSONObject, keys: List<String>): Number? = keys.firstNotNullOfOrNull { key ->
        when (val value = if (raw.has(key)) raw.opt(key) else null) {
            is Number -> value
            is String -> value.toDoubleOrNull()
            else -> null
        }
    }

    /**
     * The first present key wins even if its value later fails to parse, so other keys are not
     * tried for availability.
     */
    private fun firstAny(raw: JSONObject, keys: List<String>): Any? = keys.firstNotNullOfOrNull { key ->
        if (raw.has(key)) raw.opt(key) else null
    }

    /**
     * Only string leaves are collected; numbers and booleans are ignored.
     */
    private fun collectStrings(value: Any?): List<String> = when (value) {
        is String -> listOf(value)
        is JSONArray -> (0 until value.length()).flatMap { collectStrings(value.opt(it)) }
        is JSONObject -> value.keys().asSequence().flatMap { collectStrings(value.opt(it)).asSequence() }.toList()
        else -> emptyList()
    }

    /**
     * These names go to the server both as the game-names query value and as a path segment.
     */
    private fun LotteryGame.apiName(): String = when (this) {
        LotteryGame.LOTTO -> "Lotto"
        LotteryGame.EURO_MILLIONS -> "Euro Millions"
    }
}
