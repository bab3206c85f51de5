/*
 * Reads the bundled seed_draws.json asset into draw objects for both games, dropping entries it
 * cannot use and returning the rest oldest first.
 */
package be.meldavo.app.data

import android.content.Context
import be.meldavo.app.model.LotteryDraw
import be.meldavo.app.model.LotteryGame
import java.time.Instant
import org.json.JSONArray

/**
 * Loads the bundled baseline draw history from the APK assets.
 */
object SeedLoader {
    fun load(context: Context): List<LotteryDraw> {
        // The asset is read fully into memory and the reader is closed by use; a missing asset
        // throws.
        val json = context.assets.open("seed_draws.json").bufferedReader().use { it.readText() }
        val array = JSONArray(json)
        return buildList {
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                // Game names must match exactly, and any other name skips the entry.
                val game = when (obj.optString("game")) {
                    "Lotto" -> LotteryGame.LOTTO
                    "EuroMillions" -> LotteryGame.EURO_MILLIONS
                    else -> continue
                }
                val main = obj.optJSONArray("main") ?: continue
                // Secondary numbers, bonus and jackpot are optional and default to an empty list
                // or null.
                val secondary = obj.optJSONArray("secondary")
                val draw = LotteryDraw(
                    id = obj.optString("id"),
                    game = game,
                    date = Instant.parse(obj.getString("date")),
                    main = (0 until main.length()).map { main.getInt(it) },
                    secondary = secondary?.let { arr -> (0 until arr.length()).map { arr.getInt(it) } } ?: emptyList(),
                    bonus = if (obj.isNull("bonus")) null else obj.optInt("bonus"),
                    jackpotCents = if (obj.isNull("jackpotCents")) null else obj.optLong("jackpotCents"),
                    source = obj.optString("source", "Loterie Nationale"),
                )
                // Only draws passing isValid are kept, and the list is then sorted by date
                // ascending.
                if (draw.isValid) add(draw)
            }
        }.sortedBy { it.date }
    }
}
