/*
 * Stores lottery draws in private shared preferences as one JSON array, and falls back to bundled
 * seed data when nothing is stored or the stored text fails to parse. The sync methods merge
 * fetched draws into the caller's list, save the result and return it, and officialDraw then looks
 * up a draw by Brussels calendar day.
 */
package be.meldavo.app.data

import android.content.Context
import android.content.SharedPreferences
import be.meldavo.app.model.LotteryDraw
import be.meldavo.app.model.LotteryGame
import be.meldavo.app.model.OpenDraw
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class DrawRepository(private val context: Context, private val api: NationalLotteryApi = NationalLotteryApi()) {
    data class SyncResult(val draws: List<LotteryDraw>, val openDraws: List<OpenDraw>, val recentDescriptors: List<OpenDraw>)
    private val preferences: SharedPreferences = context.getSharedPreferences("numi.draws", Context.MODE_PRIVATE)
    fun load(): List<LotteryDraw> {
        val raw = preferences.getString("draws", null)
        if (raw.isNullOrBlank()) return SeedLoader.load(context)
        /**
         * Any parse failure, such as a bad date, also falls back to the seed. Invalid draws are
         * then removed and the rest ordered oldest first.
         */
        return runCatching { decode(JSONArray(raw)) }.getOrElse { SeedLoader.load(context) }.filter { it.isValid }.sortedBy { it.date }
    }
    suspend fun sync(existing: List<LotteryDraw>): SyncResult = withContext(Dispatchers.IO) {
        // A failure here propagates and nothing is saved. Descriptors and open draws are optional
        // and default to empty lists.
        val fresh = api.fetchRecentCompleteDraws()
        val descriptors = runCatching { api.fetchRecentDescriptors() }.getOrDefault(emptyList())
        val open = runCatching { api.fetchOpenDraws() }.getOrDefault(emptyList())
        // associateBy keeps the last value per id, so a fetched draw replaces the existing one
        // with the same id: existing [A1, B1] plus fresh [B2] gives [A1, B2].
        val merged = (existing + fresh).filter { it.isValid }.associateBy { it.id }.values.sortedBy { it.date }
        save(merged); SyncResult(merged, open, descriptors)
    }
    suspend fun ensureYear(existing: List<LotteryDraw>, game: LotteryGame, year: Int): List<LotteryDraw> = withContext(Dispatchers.IO) {
        val fresh = api.fetchYear(game, year)
        val merged = (existing + fresh).filter { it.isValid }.associateBy { it.id }.values.sortedBy { it.date }
        save(merged); merged
    }
    fun officialDraw(draws: List<LotteryDraw>, game: LotteryGame, date: Instant): LotteryDraw? {
        // Matches by local date, not exact instant, and the first valid draw of that game on that
        // day wins.
        val zone = ZoneId.of("Europe/Brussels"); val day = date.atZone(zone).toLocalDate()
        return draws.firstOrNull { it.game == game && it.isValid && it.date.atZone(zone).toLocalDate() == day }
    }
    private fun save(draws: List<LotteryDraw>) {
        val array = JSONArray()
        // A missing bonus or jackpot is written as JSON null so that decode restores it as null
        // through isNull.
        draws.filter { it.isValid }.forEach { draw ->
            array.put(JSONObject().apply { put("id", draw.id); put("game", draw.game.displayName); put("date", draw.date.toString()); put("main", JSONArray(draw.main)); put("secondary", JSONArray(draw.secondary)); put("bonus", draw.bonus ?: JSONObject.NULL); put("jackpotCents", draw.jackpotCents ?: JSONObject.NULL); put("source", draw.source) })
        }
        preferences.edit().putString("draws", array.toString()).apply()
    }
    private fun decode(array: JSONArray): List<LotteryDraw> = (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        // Any name containing "Euro", ignoring case, maps to EURO_MILLIONS. Everything else,
        // including a missing name, becomes LOTTO.
        val game = if (item.optString("game").contains("Euro", true)) LotteryGame.EURO_MILLIONS else LotteryGame.LOTTO
        // Entries that are not objects or that lack a main array are dropped.
        val main = item.optJSONArray("main") ?: return@mapNotNull null
        val secondary = item.optJSONArray("secondary")
        // getString and Instant.parse throw on a missing or bad date, which aborts the whole
        // decode.
        LotteryDraw(item.optString("id"), game, Instant.parse(item.getString("date")), (0 until main.length()).map { main.getInt(it) }, secondary?.let { nested -> (0 until nested.length()).map { nested.getInt(it) } } ?: emptyList(), if (item.isNull("bonus")) null else item.optInt("bonus"), if (item.isNull("jackpotCents")) null else item.optLong("jackpotCents"), item.optString("source", "Loterie Nationale"))
    }
}
