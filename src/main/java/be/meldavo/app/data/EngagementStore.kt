/*
 * Persists tracked grids as one JSON array under the "tracked" preference key. Each mutator takes
 * the caller's current list, returns a new one and rewrites the whole array through save, so
 * callers should chain results rather than reuse a stale list. A grid is tracked, then marked
 * played, then scored by evaluate against the first draw on or after its creation.
 */
package be.meldavo.app.data

import android.content.Context
import be.meldavo.app.model.LotteryDraw
import be.meldavo.app.model.LotteryGame
import be.meldavo.app.model.SuggestedCombination
import be.meldavo.app.model.TrackedGrid
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local tracking of generated grids and their results.
 */
class EngagementStore(context: Context) {
    private val prefs = context.getSharedPreferences("numi.engagement", Context.MODE_PRIVATE)

    fun load(): List<TrackedGrid> {
        // A missing key loads as an empty list, but corrupt stored JSON makes the JSONArray
        // constructor throw.
        val array = JSONArray(prefs.getString("tracked", "[]") ?: "[]")
        return buildList {
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                // Missing number arrays become empty lists, but a missing or malformed createdAt
                // throws and aborts the whole load.
                val mainArray = obj.optJSONArray("main") ?: JSONArray()
                val secondaryArray = obj.optJSONArray("secondary") ?: JSONArray()
                add(
                    TrackedGrid(
                        id = obj.optString("id"),
                        game = if (obj.optString("game").contains("Euro", ignoreCase = true)) {
                            LotteryGame.EURO_MILLIONS
                        } else {
                            LotteryGame.LOTTO
                        },
                        main = (0 until mainArray.length()).map { mainArray.getInt(it) },
                        secondary = (0 until secondaryArray.length()).map { secondaryArray.getInt(it) },
                        createdAt = Instant.parse(obj.getString("createdAt")),
                        isPlayed = obj.optBoolean("isPlayed", false),
                        mainHits = if (obj.isNull("mainHits")) null else obj.optInt("mainHits"),
                        secondaryHits = if (obj.isNull("secondaryHits")) null else obj.optInt("secondaryHits"),
                    ),
                )
            }
        }
    }

    fun track(existing: List<TrackedGrid>, combination: SuggestedCombination, game: LotteryGame): List<TrackedGrid> {
        // Lists compare in order, so the same numbers reordered count as a new grid; a duplicate
        // returns the input list without saving.
        val isDuplicate = existing.any {
            it.game == game && it.main == combination.main && it.secondary == combination.secondary
        }
        if (isDuplicate) return existing
        val updated = listOf(TrackedGrid(game = game, main = combination.main, secondary = combination.secondary)) + existing
        save(updated)
        return updated
    }

    fun markPlayed(existing: List<TrackedGrid>, id: String): List<TrackedGrid> {
        // An unknown id changes nothing but still rewrites the store.
        val updated = existing.map { if (it.id == id) it.copy(isPlayed = true) else it }
        save(updated)
        return updated
    }

    fun evaluate(existing: List<TrackedGrid>, draws: List<LotteryDraw>): List<TrackedGrid> {
        val updated = existing.map { tracked ->
            if (!tracked.isPlayed || tracked.mainHits != null) return@map tracked
            // If no draw of the same game falls at or after creation yet, the grid stays pending
            // for a later call.
            val nextDraw = draws
                .filter { it.game == tracked.game && !it.date.isBefore(tracked.createdAt) }
                .sortedBy { it.date }
                .firstOrNull() ?: return@map tracked
            // Main [3, 7, 12, 20, 33, 41] against a draw of [7, 12, 19, 33, 40, 45] gives mainHits
            // 3, and repeated numbers count once.
            tracked.copy(
                mainHits = tracked.main.toSet().intersect(nextDraw.main.toSet()).size,
                secondaryHits = tracked.secondary.toSet().intersect(nextDraw.secondary.toSet()).size,
            )
        }
        save(updated)
        return updated
    }

    private fun save(grids: List<TrackedGrid>) {
        val array = JSONArray()
        grids.forEach { grid ->
            array.put(
                JSONObject().apply {
                    put("id", grid.id)
                    put("game", grid.game.displayName)
                    put("main", JSONArray(grid.main))
                    put("secondary", JSONArray(grid.secondary))
                    put("createdAt", grid.createdAt.toString())
                    put("isPlayed", grid.isPlayed)
                    // JSONObject.NULL keeps the key with a JSON null, which load's isNull check
                    // turns back into null.
                    put("mainHits", grid.mainHits ?: JSONObject.NULL)
                    put("secondaryHits", grid.secondaryHits ?: JSONObject.NULL)
                },
            )
        }
        prefs.edit().putString("tracked", array.toString()).apply()
    }
}
