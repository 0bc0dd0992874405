/*
 * Every HTTP call the app makes goes through this object. A shared GET helper, which retries once,
 * feeds the home, catalog, search, release-feed, stream-resolve and subtitle methods, and each of
 * these parses the JSON body into app models and skips entries it cannot read. Cover art instead
 * uses its own POST to the AniList GraphQL endpoint, which turns every error into an empty map.
 * HTTP failures on the GET path surface as ApiException with a SERVER or NETWORK kind, so callers
 * can tell a bad answer from a lost connection.
 */
package eu.zalsato.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** All HTTP traffic of the app. */
object Api {
    /** Server address; the system property points it elsewhere (the stand-in in stubs/). */
    val BASE: String = System.getProperty("cortex.api.base") ?: "https://streams.example"
    /**
     * Read once when the object is first used, and replaced by a system property in the same way
     * as BASE.
     */
    private val COVERS_URL: String = System.getProperty("cortex.covers.url") ?: "https://graphql.anilist.co"
    private const val UA = "CortexAnimeAndroid/4.0 (eu.zalsato.app)"

    /**
     * Runs on the IO dispatcher and makes at most two attempts. A 2xx returns the body at once and
     * a 404 throws at once, while any other status or I/O failure is recorded and retried after a
     * 700 ms pause. For example, a 503 followed by a timeout throws the NETWORK error from the
     * second attempt.
     */
    internal suspend fun get(url: String, timeoutMs: Int = 15000): String = withContext(Dispatchers.IO) {
        var lastErr: Exception? = null
        repeat(2) { attempt ->
            try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = timeoutMs
                    readTimeout = timeoutMs
                    setRequestProperty("User-Agent", UA)
                    setRequestProperty("Accept", "application/json, text/plain, */*")
                    instanceFollowRedirects = true
                }
                try {
                    val code = conn.responseCode
                    if (code in 200..299) {
                        // return@withContext leaves both the repeat loop and the helper, so a
                        // first-attempt success never reaches the retry.
                        return@withContext conn.inputStream.bufferedReader().use { it.readText() }
                    }
                    // Thrown inside the inner try, so the finally still closes the connection
                    // before the ApiException catch rethrows it.
                    if (code == 404) throw ApiException(ApiErrorKind.SERVER, "Not found on the server.")
                    // Only records the error, so the loop goes on to the next attempt.
                    lastErr = ApiException(ApiErrorKind.SERVER, "Server answered $code.")
                } finally {
                    conn.disconnect()
                }
            } catch (e: ApiException) {
                // A 404 is final and is not retried.
                throw e
            } catch (e: Exception) {
                // Other failures get one more attempt.
                lastErr = ApiException(ApiErrorKind.NETWORK, "No connection: ${e.message ?: "network error"}")
            }
            // Pauses only between the two attempts, never after the last one.
            if (attempt == 0) delay(700)
        }
        // lastErr is always set by this point, because every failed attempt assigns it, so the
        // fallback only satisfies the nullable type.
        throw lastErr ?: ApiException(ApiErrorKind.NETWORK, "Request failed.")
    }

    // ---------- Home (/api/home-live) ----------
    suspend fun homeLive(): Pair<List<Anime>, List<Anime>> {
        val root = JSONObject(get("$BASE/api/home-live"))
        val trending = toAnimeList(root.optJSONArray("trending"))
        val seasonal = toAnimeList(root.optJSONArray("seasonal"))
        // Both lists pass through normalize, so an entry with zero current episodes shows its
        // total instead.
        return normalize(trending) to normalize(seasonal)
    }

    // ---------- Catalog (/api/hu-catalog) ----------
    suspend fun huCatalog(): List<Anime> {
        // This endpoint answers with a bare JSON array. getJSONObject throws on an element that is
        // not an object, while a null from Anime.from just drops that entry.
        val arr = JSONArray(get("$BASE/api/hu-catalog"))
        val out = ArrayList<Anime>(arr.length())
        for (i in 0 until arr.length()) Anime.from(arr.getJSONObject(i))?.let { out.add(it) }
        return out
    }

    // ---------- Search (AniList media shape) ----------
    suspend fun search(query: String): List<Anime> {
        // A blank query returns without any network call.
        if (query.isBlank()) return emptyList()
        // Form encoding turns spaces into +.
        val enc = URLEncoder.encode(query, "UTF-8")
        val url = "$BASE/api/anilist/search?q=$enc"
        val root = JSONObject(get(url))
        // If any level of data.Page.media is missing, the result is an empty list rather than an
        // error.
        val media = root.optJSONObject("data")?.optJSONObject("Page")?.optJSONArray("media") ?: return emptyList()
        val out = ArrayList<Anime>(media.length())
        for (i in 0 until media.length()) {
            Anime.fromAniList(media.getJSONObject(i))?.let { out.add(it) }
        }
        return out
    }

    // ---------- Episode release feed ----------
    suspend fun releases(): List<Release> {
        val root = JSONObject(get("$BASE/api/app/epfeed"))
        val arr = root.optJSONArray("items") ?: return emptyList()
        val out = ArrayList<Release>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val aid = o.optInt("aid", 0)
            val ep = o.optInt("ep", 0)
            var ts = o.optDouble("ts", 0.0)
            // Missing fields default to 0, so this also drops items that lack an id, an episode or
            // a timestamp.
            if (aid <= 0 || ep <= 0 || ts <= 0) continue
            // Values up to 1e12 count as seconds, so 1.7e9 becomes 1.7e12 ms, while a value
            // already in ms such as 1.7e12 stays unchanged.
            if (ts <= 1e12) ts *= 1000.0 // accept seconds or ms
            out.add(Release(aid, ep, o.optString("title", "Episode $ep"), ts.toLong()))
        }
        return out
    }

    // ---------- AniList cover upgrade ----------
    /** One batched AniList request → best-quality cover arts (extraLarge), keyed by anilist id. */
    suspend fun coversFor(ids: List<Int>): Map<Int, String> {
        // Drops non-positive and repeated ids and keeps at most 40. That stays under the query's
        // perPage of 50, so one page holds every answer.
        val cleaned = ids.filter { it > 0 }.distinct().take(40)
        if (cleaned.isEmpty()) return emptyMap()
        return withContext(Dispatchers.IO) {
            try {
                val conn = (URL(COVERS_URL).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 12000
                    readTimeout = 12000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("User-Agent", UA)
                }
                val body = JSONObject()
                    .put("query", "query(\$ids:[Int]){Page(page:1,perPage:50){media(id_in:\$ids,type:ANIME){id coverImage{large extraLarge}}}}")
                    .put("variables", JSONObject().put("ids", JSONArray(cleaned)))
                    .toString()
                // The body is written before the response is read; this works because doOutput is
                // set above.
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val text = try {
                    conn.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    conn.disconnect()
                }
                val media = JSONObject(text).optJSONObject("data")?.optJSONObject("Page")
                    ?.optJSONArray("media") ?: return@withContext emptyMap()
                val out = HashMap<Int, String>()
                for (i in 0 until media.length()) {
                    val m = media.getJSONObject(i)
                    val cov = m.optJSONObject("coverImage") ?: continue
                    // Prefers extraLarge and falls back to large. Ids with neither are simply
                    // absent from the map.
                    val url = cov.optString("extraLarge").ifBlank { cov.optString("large") }
                    if (url.isNotBlank()) out[m.optInt("id")] = url
                }
                out
            } catch (_: Exception) {
                emptyMap()
            }
        }
    }

    // ---------- Stream resolve ----------
    suspend fun resolve(animeId: Int, episode: Int, lang: String = "hun"): StreamInfo {
        val url = "$BASE/api/stream/resolve?anilistId=$animeId&episode=$episode&lang=$lang"
        // Uses a 20 s timeout, which is longer than the helper's 15 s default.
        val root = JSONObject(get(url, 20000))
        // A missing found flag counts as false.
        if (!root.optBoolean("found", false)) {
            throw ApiException(ApiErrorKind.SERVER, "This episode has no playable source right now.")
        }
        val streamUrl = root.optString("streamUrl")
        if (streamUrl.isBlank()) throw ApiException(ApiErrorKind.SERVER, "The source did not return a stream.")
        val tracks = ArrayList<SubtitleTrack>()
        root.optJSONArray("tracks")?.let { arr ->
            for (i in 0 until arr.length()) {
                val t = arr.optJSONObject(i) ?: continue
                val file = t.optString("file")
                // Tracks without a file are skipped, and a missing label becomes "Subtitles".
                if (file.isBlank()) continue
                tracks.add(SubtitleTrack(file, t.optString("label", "Subtitles")))
            }
        }
        val skip = root.optJSONObject("skip")
        // Returns a segment only when start ≥ 0 and end > start. For example, 85 to 175 is kept,
        // while a missing start reads as -1 and gives null. With no skip object, both segments are
        // null.
        fun seg(key: String): SkipSegment? {
            val o = skip?.optJSONObject(key) ?: return null
            val start = o.optDouble("start", -1.0)
            val end = o.optDouble("end", -1.0)
            return if (start >= 0 && end > start) SkipSegment(start, end) else null
        }
        return StreamInfo(streamUrl, tracks, seg("intro"), seg("outro"))
    }

    // ---------- Subtitles (raw body) ----------
    suspend fun subtitles(url: String): String = get(url, 15000)

    // ---------- helpers ----------
    private fun toAnimeList(arr: JSONArray?): List<Anime> {
        // A null array gives an empty list. Elements that are not objects are skipped here,
        // whereas huCatalog throws on them.
        if (arr == null) return emptyList()
        val out = ArrayList<Anime>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            Anime.from(o)?.let { out.add(it) }
        }
        return out
    }

    /**
     * currentEpisodes 0 with totalEpisodes 12 becomes 12, a nonzero value is kept as it is, and a
     * total of 0 leaves the count at 0.
     */
    private fun normalize(list: List<Anime>): List<Anime> = list.map { a ->
        if (a.currentEpisodes > 0) a else a.copy(currentEpisodes = a.totalEpisodes)
    }
}
