/*
 * Holds one episode release; id joins animeId and episode, so anime 12 episode 3 gives "12-3".
 */
package eu.zalsato.app

data class Release(val animeId: Int, val episode: Int, val title: String, val timestamp: Long, val cover: String? = null) {
    val cleanTitle: String get() = title.replace(" — ÚJ SOROZAT","").replace(" - ÚJ SOROZAT","").replace("ÚJ SOROZAT","").trim()
    val isNewSeries: Boolean get() = title.contains("ÚJ SOROZAT")
    val id: String get() = "$animeId-$episode"
}
