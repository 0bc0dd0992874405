/*
 * Manages offline storage of streamed episodes on top of Media3. A single lazily built SimpleCache
 * under filesDir/media-cache receives the DownloadManager's writes and also backs the read-through
 * CacheDataSource factory used for playback, so playback serves a completed download from local
 * storage. download first saves the episode's metadata as JSON in private SharedPreferences and
 * then asks the download service to queue the HLS request. saved, meta and asJson read that
 * metadata back and join it with the manager's download index by content id. Subtitles are kept as
 * separate .vtt files named by anime id and episode, and remove clears the request, the metadata
 * and that file.
 */
package eu.zalsato.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.media3.common.MimeTypes
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object Downloads {

    /** 6 GiB ceiling for the media cache. */
    private const val CACHE_BYTES = 6L * 1024 * 1024 * 1024
    /**
     * Name of the SharedPreferences file that holds one JSON metadata string per saved episode.
     */
    private const val META_PREFS = "cortex-downloads"

    /** Stable key tying a download to the episode that requested it, so the
     *  manager and the saved-episode registry share one identity. */
    fun contentId(animeId: Int, episode: Int) = "cortex:$animeId:$episode"

    /** Notification channel for download progress (API 26+). */
    fun ensureChannel(context: Context) {
        // Notification channels exist only from API 26, so earlier releases skip this; any failure
        // while creating the channel is swallowed by runCatching.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        runCatching {
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(
                    CortexDownloadService.CHANNEL_ID,
                    context.getString(R.string.download_channel_name),
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }
    }

    /**
     * Lazily created singletons; cache and manager must share one SimpleCache, since only one
     * SimpleCache instance may use a directory at a time.
     */
    private var cacheInstance: SimpleCache? = null
    private var managerInstance: DownloadManager? = null
    private var executor: ExecutorService? = null

    /**
     * Single process-wide cache shared by playback reads (with the download
     * factory below) and by writes performed by the download manager.
     */
    fun cache(context: Context): SimpleCache {
        // Returns the existing instance so repeated calls never open the cache directory twice.
        cacheInstance?.let { return it }
        val dir = File(context.filesDir, "media-cache")
        return SimpleCache(
            dir,
            LeastRecentlyUsedCacheEvictor(CACHE_BYTES),
            StandaloneDatabaseProvider(context),
        ).also { cacheInstance = it }
    }

    /** Read-through factory: serves a downloaded/cached segment from local
     *  storage, otherwise streams it from the network while storing it. */
    fun cacheDataSourceFactory(context: Context): CacheDataSource.Factory =
        CacheDataSource.Factory()
            .setCache(cache(context))
            .setUpstreamDataSourceFactory(
                DefaultDataSource.Factory(
                    context,
                    DefaultHttpDataSource.Factory().setUserAgent("CortexAnimeAndroid/4.0"),
                ),
            )
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

    /** Process-wide download manager. */
    fun manager(context: Context): DownloadManager {
        managerInstance?.let { return it }
        val dataSourceFactory = DefaultDataSource.Factory(
            context,
            DefaultHttpDataSource.Factory().setUserAgent("CortexAnimeAndroid/4.0"),
        )
        // The fixed pool of three threads is created once, so up to three download tasks run in
        // parallel.
        val pool = executor ?: Executors.newFixedThreadPool(3).also { executor = it }
        // Passes the shared cache(context), so the segments written here are the ones the playback
        // factory reads back.
        return DownloadManager(context, StandaloneDatabaseProvider(context), cache(context), dataSourceFactory, pool)
            .also { managerInstance = it }
    }

    /** Queue an episode for offline storage and persist the metadata needed to
     *  replay it later without the network. */
    fun download(context: Context, anime: Anime, episode: Int, info: StreamInfo, subtitleUrl: String?) {
        // episodes prefers the aired count: currentEpisodes 0 with totalEpisodes 24 stores 24,
        // while currentEpisodes 10 stores 10.
        val meta = Meta(
            animeId = anime.id,
            episode = episode,
            title = anime.title,
            cover = anime.cover,
            streamUrl = info.streamUrl,
            subtitleUrl = subtitleUrl,
            intro = info.intro,
            outro = info.outro,
            episodes = if (anime.currentEpisodes > 0) anime.currentEpisodes else anime.totalEpisodes,
        )
        // Metadata is written before the request is sent, so saved lists the episode as
        // STATE_STOPPED until the download index has an entry for it.
        saveMeta(context, meta)
        // The request id and the custom data are both the content id, for example cortex:12:3 for
        // anime 12 episode 3; the M3U8 MIME type makes the manager treat the URL as an HLS
        // playlist.
        val request = DownloadRequest.Builder(contentId(anime.id, episode), Uri.parse(info.streamUrl))
            .setMimeType(MimeTypes.APPLICATION_M3U8)
            .setData(contentId(anime.id, episode).toByteArray())
            .build()
        // Passing true starts the service as a foreground service.
        DownloadService.sendAddDownload(
            context,
            CortexDownloadService::class.java,
            request,
            /* foreground = */ true,
        )
    }

    fun remove(context: Context, animeId: Int, episode: Int) {
        DownloadService.sendRemoveDownload(
            context,
            CortexDownloadService::class.java,
            contentId(animeId, episode),
            /* foreground = */ true,
        )
        // The metadata and the subtitle file are dropped at once, while the service removes the
        // cached segments asynchronously.
        prefs(context).edit().remove(key(animeId, episode)).apply()
        runCatching { File(subtitleDir(context), "$animeId-$episode.vtt").delete() }
    }

    /**
     * Looks up the download index by content id and returns null when there is no entry or when
     * the lookup throws.
     */
    fun download(context: Context, animeId: Int, episode: Int): Download? =
        runCatching { manager(context).downloadIndex.getDownload(contentId(animeId, episode)) }.getOrNull()

    /**
     * Only STATE_COMPLETED counts, so queued, downloading, failed or unknown downloads all give
     * false.
     */
    fun isComplete(context: Context, animeId: Int, episode: Int): Boolean =
        download(context, animeId, episode)?.state == Download.STATE_COMPLETED

    fun meta(context: Context, animeId: Int, episode: Int): Meta? {
        val raw = prefs(context).getString(key(animeId, episode), null) ?: return null
        // Corrupt JSON yields null instead of throwing.
        return runCatching { Meta.from(JSONObject(raw)) }.getOrNull()
    }

    /**
     * Pairs each stored metadata record with its download state, with the highest anime id first:
     * anime 12 episode 3 sorts by 120003, which puts it ahead of anime 12 episode 2 at 120002.
     */
    fun saved(context: Context): List<Pair<Meta, Int>> {
        // Reads every preference entry; only keys with the meta. prefix are episode records, and
        // entries that are not parseable JSON strings are skipped.
        return prefs(context).all.entries
            .filter { it.key.startsWith("meta.") }
            .mapNotNull { (_, value) ->
                val meta = runCatching { Meta.from(JSONObject(value as String)) }.getOrNull()
                    ?: return@mapNotNull null
                // An episode that has metadata but no index entry is reported as STATE_STOPPED.
                val state = download(context, meta.animeId, meta.episode)?.state
                    ?: Download.STATE_STOPPED
                meta to state
            }
            .sortedByDescending { it.first.animeId * 10_000 + it.first.episode }
    }

    fun subtitleFile(context: Context, animeId: Int, episode: Int): File {
        val dir = subtitleDir(context)
        // Creates the directory on demand so that callers can write the returned file directly.
        dir.mkdirs()
        return File(dir, "$animeId-$episode.vtt")
    }

    fun cachedSubtitles(context: Context, animeId: Int, episode: Int): List<Cue> {
        val file = subtitleFile(context, animeId, episode)
        // If there is no stored file, or WebVtt.parse fails on it, the result is an empty cue
        // list.
        if (!file.exists()) return emptyList()
        return runCatching { WebVtt.parse(file.readText()) }.getOrNull().orEmpty()
    }

    fun storeSubtitles(context: Context, animeId: Int, episode: Int, raw: String) {
        // Write failures are ignored.
        runCatching { subtitleFile(context, animeId, episode).writeText(raw) }
    }

    fun usedBytes(context: Context): Long {
        var total = 0L
        // Recursively adds up the sizes of all regular files under the media cache directory.
        File(context.filesDir, "media-cache").walkTopDown().forEach {
            if (it.isFile) total += it.length()
        }
        return total
    }

    private fun subtitleDir(context: Context) = File(context.filesDir, "subtitles")

    private fun prefs(context: Context) =
        context.getSharedPreferences(META_PREFS, Context.MODE_PRIVATE)

    private fun key(animeId: Int, episode: Int) = "meta.$animeId.$episode"

    private fun saveMeta(context: Context, meta: Meta) {
        // apply writes to disk asynchronously, but the in-memory preferences see the new value at
        // once.
        prefs(context).edit().putString(key(meta.animeId, meta.episode), meta.toJson().toString()).apply()
    }

    /** JSON array of saved episodes with their download state. */
    fun asJson(context: Context): String = JSONArray().also { array ->
        saved(context).forEach { (meta, state) -> array.put(meta.toJson().put("state", state)) }
    }.toString()

    /**
     * Everything needed to replay an episode offline; toJson serialises it to short JSON keys and
     * from reads it back.
     */
    data class Meta(
        val animeId: Int,
        val episode: Int,
        val title: String,
        val cover: String?,
        val streamUrl: String,
        val subtitleUrl: String?,
        val intro: SkipSegment?,
        val outro: SkipSegment?,
        val episodes: Int,
    ) {
        fun toJson() = JSONObject().apply {
            put("aid", animeId)
            put("ep", episode)
            put("title", title)
            // A null cover or subtitle URL is stored as an empty string, and from turns blank
            // strings back into null.
            put("cover", cover ?: "")
            put("url", streamUrl)
            put("sub", subtitleUrl ?: "")
            put("eps", episodes)
            // Each skip segment is written only when present, as a start and end pair.
            intro?.let { put("introStart", it.start); put("introEnd", it.end) }
            outro?.let { put("outroStart", it.start); put("outroEnd", it.end) }
        }

        companion object {
            /**
             * Missing fields fall back to 0 from optInt or to an empty string from optString
             * instead of failing.
             */
            fun from(o: JSONObject) = Meta(
                animeId = o.optInt("aid"),
                episode = o.optInt("ep"),
                title = o.optString("title"),
                cover = o.optString("cover").takeIf { it.isNotBlank() },
                streamUrl = o.optString("url"),
                subtitleUrl = o.optString("sub").takeIf { it.isNotBlank() },
                intro = segment(o, "introStart", "introEnd"),
                outro = segment(o, "outroStart", "outroEnd"),
                episodes = o.optInt("eps"),
            )

            /**
             * A segment is restored only when both bounds are present; a lone start or end gives
             * null.
             */
            private fun segment(o: JSONObject, start: String, end: String) =
                if (o.has(start) && o.has(end)) {
                    SkipSegment(o.optDouble(start), o.optDouble(end))
                } else {
                    null
                }
        }
    }
}
