/*
 * Models one anime title and builds it from two JSON shapes. The app's own catalog objects go
 * through from, which tries several alternative key names for each field. AniList media objects go
 * through fromAniList. Both return null when no usable positive id is found. Computed properties
 * clamp the episode count and strip HTML from the synopsis for display.
 */
package eu.zalsato.app

import org.json.JSONArray
import org.json.JSONObject

data class Anime(
    val id: Int,
    val title: String,
    val cover: String?,
    val banner: String?,
    val synopsis: String,
    val totalEpisodes: Int,
    val currentEpisodes: Int,
    val score: Double?,
    val year: Int?,
    val format: String?,
    val status: String?,
    val genres: List<String>,
    val hasHungarian: Boolean
) {
    /**
     * Negative counts clamp to zero: -1 gives 0, while 12 stays 12.
     */
    val playableEpisodes: Int get() = currentEpisodes.coerceAtLeast(0)
    /**
     * Tags become spaces, only three entities are decoded, and whitespace collapses:
     * "<b>A</b>&amp;B" gives "A &B".
     */
    val plainSynopsis: String
        get() = synopsis.replace(Regex("<[^>]+>"), " ").replace("&amp;", "&").replace("&#039;", "'").replace("&quot;", "\"").replace(Regex("\\s+"), " ").trim()

    companion object {
        fun from(o: JSONObject): Anime? {
            // A positive anilistId wins over id; {"anilistId":0,"id":5} gives 5, and zero or
            // missing values in both leave null.
            val numericId = o.optInt("anilistId", 0).takeIf { it > 0 } ?: o.optInt("id", 0).takeIf { it > 0 }
            // Falls back to a textual id such as "al:123".
            val idText = o.optString("id", "")
            // Only when neither numeric key nor the prefixed text parses is the object rejected;
            // "al:123" gives 123 and "abc" returns null.
            val id = numericId ?: idText.removePrefix("al:").toIntOrNull() ?: return null
            // Keys are tried in order of preference, and blank image or metadata strings become
            // null. A missing score arrives as NaN and, like zero or negative scores, becomes
            // null.
            return Anime(
                id,
                o.optString("title").ifBlank { o.optString("titleEnglish").ifBlank { o.optString("hungarianTitle").ifBlank { "Untitled" } } },
                o.optString("cover").ifBlank { o.optString("coverImage") }.ifBlank { null },
                o.optString("bannerImage").ifBlank { o.optString("banner") }.ifBlank { null },
                o.optString("synopsis"),
                o.optInt("totalEpisodes", o.optInt("episodes", 0)),
                o.optInt("currentEpisodes", o.optInt("releasedEpisodes", 0)),
                o.optDouble("score", Double.NaN).takeUnless { it.isNaN() || it <= 0.0 },
                o.optInt("year", 0).takeIf { it > 0 },
                o.optString("format").ifBlank { null },
                o.optString("status").ifBlank { null },
                o.optJSONArray("genres")?.let { arr -> (0 until arr.length()).map { arr.optString(it) } }.orEmpty(),
                o.optBoolean("hasHungarianSub", o.optBoolean("hasHungarianSubtitles", false))
            )
        }

        /** Builds an Anime from an AniList media object; `id` is the AniList id and no episodes are playable. */
        fun fromAniList(o: JSONObject): Anime? {
            // A zero or missing AniList id rejects the object.
            val id = o.optInt("id", 0).takeIf { it > 0 } ?: return null
            val title = o.optJSONObject("title")
            val cover = o.optJSONObject("coverImage")
            val genres = o.optJSONArray("genres")
            // The title prefers English, then romaji. averageScore is on a 0–100 scale and is
            // divided by ten, so 85 gives 8.5 and 0 gives null.
            return Anime(
                id,
                title?.optString("english")?.ifBlank { title.optString("romaji") } ?: "Untitled",
                cover?.optString("large"),
                o.optString("bannerImage").ifBlank { null },
                o.optString("description"),
                o.optInt("episodes", 0),
                0,
                (o.optDouble("averageScore", 0.0) / 10.0).takeIf { it > 0.0 },
                o.optInt("seasonYear", 0).takeIf { it > 0 },
                o.optString("format").ifBlank { null },
                o.optString("status").ifBlank { null },
                genres?.let { arr -> (0 until arr.length()).map { arr.optString(it) } }.orEmpty(),
                false
            )
        }
    }
}
