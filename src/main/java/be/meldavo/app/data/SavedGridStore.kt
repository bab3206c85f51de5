/*
 * Stores saved grids as one JSON array string under the "grids" key of a private preferences file;
 * load parses it back and save replaces it whole, so callers must pass the full list they want to
 * keep.
 */
package be.meldavo.app.data

import android.content.Context
import be.meldavo.app.model.LotteryGame
import be.meldavo.app.model.SavedGrid
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local store for persisted grids.
 */
class SavedGridStore(context: Context) {
    private val prefs = context.getSharedPreferences("numi.grids", Context.MODE_PRIVATE)

    fun load(): List<SavedGrid> {
        val array = JSONArray(prefs.getString("grids", "[]") ?: "[]")
        return buildList {
            for (i in 0 until array.length()) {
                // Non-object entries, and below them entries without a main array, are skipped
                // rather than failing the load.
                val obj = array.optJSONObject(i) ?: continue
                // Only stored game names containing Euro map to EuroMillions, and every other
                // value becomes Lotto.
                val game = if (obj.optString("game").contains("Euro", ignoreCase = true)) {
                    LotteryGame.EURO_MILLIONS
                } else {
                    LotteryGame.LOTTO
                }
                val mainArray = obj.optJSONArray("main") ?: continue
                val secondaryArray = obj.optJSONArray("secondary") ?: JSONArray()
                // A missing id or createdAt, or a malformed timestamp, throws and aborts the whole
                // load, while a missing label falls back to the default.
                add(
                    SavedGrid(
                        id = obj.getString("id"),
                        game = game,
                        main = (0 until mainArray.length()).map { mainArray.getInt(it) },
                        secondary = (0 until secondaryArray.length()).map { secondaryArray.getInt(it) },
                        createdAt = Instant.parse(obj.getString("createdAt")),
                        label = obj.optString("label", "Grille NUMi"),
                    ),
                )
            }
        }
    }

    fun save(grids: List<SavedGrid>) {
        val array = JSONArray()
        grids.forEach { grid ->
            array.put(
                JSONObject().apply {
                    put("id", grid.id)
                    put("game", grid.game.displayName)
                    put("main", JSONArray(grid.main))
                    put("secondary", JSONArray(grid.secondary))
                    put("createdAt", grid.createdAt.toString())
                    put("label", grid.label)
                },
            )
        }
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
        // load straight after sees the new list.
        prefs.edit().putString("grids", array.toString()).apply()
    }
}
