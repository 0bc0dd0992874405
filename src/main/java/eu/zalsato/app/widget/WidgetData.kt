/*
 * Builds the row lists for the list-style widgets and keeps a copy of each list. Each fetcher
 * first reads the stored snapshot for its variant. It then pulls data from Api on the IO
 * dispatcher, cuts the rows to the requested limit and saves them through store with the current
 * time. It returns those rows paired with that time, or returns the earlier snapshot if the result
 * is empty or any exception is thrown. The snapshot and store functions must agree on the key and
 * the JSON field names.
 */
package eu.zalsato.app.widget

import android.content.Context
import eu.zalsato.app.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Data source shared by the list-style home-screen widgets.
 *
 * Each widget keeps a small per-variant JSON snapshot in SharedPreferences, returned as a fallback when
 * a fetch fails or comes back empty. The `fetch*` functions pull from [Api] and overwrite the matching
 * snapshot.
 */
object WidgetData {

    /**
     * Every variant lives in this one preferences file, under its own key "snapshot.<name>".
     */
    private const val PREFS = "cortex-widgets"

    /**
     * Gives an empty list with time 0 when nothing is stored. Any parse error, such as one row
     * that is not an object, also discards the whole snapshot and gives that same default.
     */
    fun snapshot(context: Context, name: String): Pair<List<WidgetRow>, Long> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("snapshot.$name", null)
            ?: return emptyList<WidgetRow>() to 0L
        return runCatching {
            val json = JSONObject(raw)
            val arr = json.optJSONArray("rows") ?: JSONArray()
            val rows = ArrayList<WidgetRow>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Blank covers come back as null, which undoes store writing null as an empty
                // string.
                rows += WidgetRow(
                    animeId = o.optInt("aid"),
                    episode = o.optInt("ep"),
                    title = o.optString("title"),
                    timestamp = o.optLong("ts"),
                    isNew = o.optBoolean("new"),
                    cover = o.optString("cover").takeIf { it.isNotBlank() },
                )
            }
            // The time is the moment the rows were stored, not the moment they were read back.
            rows to json.optLong("at")
        }.getOrDefault(emptyList<WidgetRow>() to 0L)
    }

    /**
     * The field names here must match the ones snapshot reads. apply updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    fun store(context: Context, name: String, rows: List<WidgetRow>, at: Long) {
        val arr = JSONArray()
        rows.forEach {
            arr.put(
                JSONObject()
                    .put("aid", it.animeId).put("ep", it.episode).put("title", it.title)
                    .put("ts", it.timestamp).put("new", it.isNew).put("cover", it.cover ?: ""),
            )
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("snapshot.$name", JSONObject().put("at", at).put("rows", arr).toString())
            .apply()
    }

    /** Best-effort cover lookup for rows whose API payload didn't carry one. Never throws. */
    private suspend fun withCovers(context: Context, rows: List<WidgetRow>): List<WidgetRow> {
        val missing = rows.filter { it.cover.isNullOrBlank() }.map { it.animeId }
        if (missing.isEmpty()) return rows
        val covers = withContext(Dispatchers.IO) {
            // A failed lookup becomes an empty map, so the rows come back unchanged.
            runCatching { Api.coversFor(missing) }.getOrDefault(emptyMap())
        }
        if (covers.isEmpty()) return rows
        // Covers that already exist win. Ids the lookup did not return keep a null cover.
        return rows.map { it.copy(cover = it.cover ?: covers[it.animeId]) }
    }

    // ---- Fetchers --------------------------------------------------------------------------------

    /** New Releases — the newest releases. [limit] is the requested row count. */
    suspend fun fetchReleases(context: Context, limit: Int): Pair<List<WidgetRow>, Long> {
        // The snapshot is read before the network call so that both the empty branch and the catch
        // branch can return it.
        val cached = snapshot(context, "releases")
        return try {
            // A negative limit makes take throw, which the catch turns into the cached snapshot.
            val items = withContext(Dispatchers.IO) { Api.releases().take(limit) }
            if (items.isEmpty()) return cached
            val rows = withCovers(context, items.map {
                // Rows start with no cover, so withCovers looks up every id.
                WidgetRow(it.animeId, it.episode, it.cleanTitle, it.timestamp, it.isNewSeries, null)
            })
            val at = System.currentTimeMillis()
            withContext(Dispatchers.IO) { store(context, "releases", rows, at) }
            rows to at
        } catch (e: Exception) {
            cached
        }
    }

    /** Next Airing — shows currently releasing, or the whole pool when none is. */
    suspend fun fetchAirings(context: Context, limit: Int): Pair<List<WidgetRow>, Long> {
        val cached = snapshot(context, "airings")
        return try {
            val (trending, seasonal) = withContext(Dispatchers.IO) { Api.homeLive() }
            // Seasonal comes first and distinctBy keeps the first entry it sees, so the seasonal
            // item wins when an id appears in both lists.
            val pool = (seasonal + trending).distinctBy { it.id }
            // The status check ignores case, and a null status never matches. For example, a pool
            // of five shows with none marked releasing keeps all five.
            val live = pool.filter { it.status?.uppercase() == "RELEASING" }.ifEmpty { pool }
            val rows = live.take(limit).map {
                // The row time is the fetch time, not an airing time.
                WidgetRow(it.id, it.currentEpisodes, it.title, System.currentTimeMillis(), false, it.cover)
            }
            if (rows.isEmpty()) return cached
            val at = System.currentTimeMillis()
            withContext(Dispatchers.IO) { store(context, "airings", rows, at) }
            rows to at
        } catch (e: Exception) {
            cached
        }
    }

    /** Trending — the trending list, or the seasonal one when trending is empty. */
    suspend fun fetchTrending(context: Context, limit: Int): Pair<List<WidgetRow>, Long> {
        val cached = snapshot(context, "trending")
        return try {
            val (trending, seasonal) = withContext(Dispatchers.IO) { Api.homeLive() }
            // Seasonal is used only when trending is entirely empty; the two lists are never
            // merged.
            val pool = (trending.ifEmpty { seasonal }).distinctBy { it.id }
            if (pool.isEmpty()) return cached
            val rows = pool.take(limit).map {
                WidgetRow(it.id, it.currentEpisodes, it.title, System.currentTimeMillis(), false, it.cover)
            }
            val at = System.currentTimeMillis()
            withContext(Dispatchers.IO) { store(context, "trending", rows, at) }
            rows to at
        } catch (e: Exception) {
            cached
        }
    }
}
