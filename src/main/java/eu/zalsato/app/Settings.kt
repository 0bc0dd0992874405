/*
 * Persists player preferences, per-episode resume positions and a watch history in one private
 * SharedPreferences file. Properties read with a default and write through apply(), so writes are
 * asynchronous. The history is stored as a single JSON array string that recordHistory rebuilds in
 * full from history().
 */
package eu.zalsato.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class Settings(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("cortex-anime", Context.MODE_PRIVATE)

    /**
     * The setter clamps to 14 through 40, so 50 is stored as 40; the getter applies no clamp.
     */
    var subtitleSize: Float
        get() = prefs.getFloat("player.subtitleSize", 20f)
        set(value) = prefs.edit().putFloat("player.subtitleSize", value.coerceIn(14f, 40f)).apply()

    var captionBackground: String
        get() = prefs.getString("player.captionBackground", "box") ?: "box"
        set(value) = prefs.edit().putString("player.captionBackground", value).apply()

    var captionPosition: String
        get() = prefs.getString("player.captionPosition", "standard") ?: "standard"
        set(value) = prefs.edit().putString("player.captionPosition", value).apply()

    /** Stream language passed to Api.resolve. */
    var streamLang: String
        get() = prefs.getString("player.lang", "hun") ?: "hun"
        set(value) = prefs.edit().putString("player.lang", value).apply()

    var defaultSpeed: Float
        get() = prefs.getFloat("player.defaultSpeed", 1f)
        set(value) = prefs.edit().putFloat("player.defaultSpeed", value).apply()

    var autoNext: Boolean
        get() = prefs.getBoolean("player.autoNext", true)
        set(value) = prefs.edit().putBoolean("player.autoNext", value).apply()

    var guardEnabled: Boolean
        get() = prefs.getBoolean("player.watchGuard.enabled", true)
        set(value) = prefs.edit().putBoolean("player.watchGuard.enabled", value).apply()

    /**
     * This value is clamped on both read and write to 2 through 8, so a stored 10 reads as 8.
     */
    var guardEpisodes: Int
        get() = prefs.getInt("player.watchGuard.episodes", 4).coerceIn(2, 8)
        set(value) = prefs.edit().putInt("player.watchGuard.episodes", value.coerceIn(2, 8)).apply()

    /**
     * Only the setter clamps, to 0 through 600 minutes; the getter returns the stored value, or
     * 150, as is.
     */
    var guardMinutes: Int
        get() = prefs.getInt("player.watchGuard.minutes", 150)
        set(value) = prefs.edit().putInt("player.watchGuard.minutes", value.coerceIn(0, 600)).apply()

    /**
     * Returns 0 when nothing has been saved for this anime and episode.
     */
    fun resume(animeId: Int, episode: Int): Long = prefs.getLong("resume.$animeId.$episode", 0L)

    fun saveResume(animeId: Int, episode: Int, positionMs: Long) {
        // Positions under three seconds, including 0, return here without touching the key, so a
        // previously stored position stays.
        if (positionMs < 3_000L) return
        prefs.edit().putLong("resume.$animeId.$episode", positionMs).apply()
    }

    fun history(): List<HistoryEntry> {
        // A missing key or any parse failure yields an empty list, and array elements that are not
        // objects are skipped.
        val raw = prefs.getString("history", null) ?: return emptyList()
        return try {
            val json = JSONArray(raw)
            buildList {
                for (i in 0 until json.length()) {
                    val item = json.optJSONObject(i) ?: continue
                    add(HistoryEntry(
                        animeId = item.optInt("id"),
                        title = item.optString("title"),
                        cover = item.optString("cover"),
                        episode = item.optInt("episode"),
                        at = item.optLong("at"),
                        current = item.optInt("current"),
                        total = item.optInt("total")
                    ))
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }
    fun clearHistory() = prefs.edit().remove("history").apply()

    fun recordHistory(anime: Anime, episode: Int) {
        // Drops any earlier entry for the same anime and episode, puts the new one first and keeps
        // at most 24, so replaying an older episode moves it to the front.
        val next = history()
            .filterNot { it.animeId == anime.id && it.episode == episode }
            .let {
                listOf(HistoryEntry(anime.id, anime.title, anime.cover, episode, System.currentTimeMillis(), anime.currentEpisodes, anime.totalEpisodes)) + it
            }
            .take(24)
        val array = JSONArray()
        next.forEach {
            array.put(JSONObject()
                .put("id", it.animeId)
                .put("title", it.title)
                .put("cover", it.cover)
                .put("episode", it.episode)
                .put("at", it.at)
                .put("current", it.current)
                .put("total", it.total))
        }
        prefs.edit().putString("history", array.toString()).apply()
    }
}
