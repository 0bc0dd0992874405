package eu.zalsato.app.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Widget cover images, fetched once and cached on disk.
 *
 * Downloads the cover, saves it to the app cache, and hands the caller a
 * ready-to-draw Bitmap, decoded at a reduced size close to the requested one.
 */
object WidgetArt {

    private fun folder(context: Context): File =
        File(context.cacheDir, "widget-art").apply { mkdirs() }

    /**
     * The same URL always maps to the same file, so each download overwrites the earlier copy.
     */
    private fun file(context: Context, url: String): File =
        File(folder(context), url.hashCode().toString() + ".jpg")

    /** Decode a cached cover at (roughly) the requested size. */
    internal fun decode(file: File, width: Int, height: Int): Bitmap? {
        if (!file.exists()) return null
        // Reads only the image dimensions, without allocating pixels.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, opts)
        var sample = 1
        // Doubles the sample while halving again keeps both sides at least the requested size. For
        // example, 1280x1680 requested at 320x420 gives sample 4 and decodes at 320x420.
        // Unreadable files leave the sample at 1.
        while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
            sample *= 2
        }
        val real = BitmapFactory.Options().apply { inSampleSize = sample }
        // Any throw during decoding yields null.
        return runCatching { BitmapFactory.decodeFile(file.absolutePath, real) }.getOrNull()
    }

    /**
     * Returns the cover for [url] as a bitmap: from cache when fresh, otherwise
     * downloaded (updating the disk cache) before decoding. A failed download
     * yields the cached copy, even if stale, or null.
     */
    suspend fun load(context: Context, url: String?, width: Int = 320, height: Int = 420): Bitmap? {
        if (url.isNullOrBlank()) return null
        val target = file(context, url)
        // Cached covers are reused for three days.
        val maxAgeMs = TimeUnit.DAYS.toMillis(3)
        val cached = decode(target, width, height)
        // Age comes from the file's modification time, which each successful download rewrites.
        if (cached != null && System.currentTimeMillis() - target.lastModified() < maxAgeMs) {
            return cached
        }
        return withContext(Dispatchers.IO) {
            runCatching {
                val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6000
                    readTimeout = 8000
                    setRequestProperty("User-Agent", "CortexAnimeAndroid/5.1 (widget)")
                }
                try {
                    // A non-2xx response falls back to the cached copy, even if stale, or to null.
                    if (connection.responseCode !in 200..299) return@withContext cached
                    target.writeBytes(connection.inputStream.use { it.readBytes() })
                    decode(target, width, height)
                } finally {
                    connection.disconnect()
                }
            }.getOrNull() ?: cached
        }
    }

    /** Drop cached covers older than a week. */
    fun prune(context: Context) {
        // Kept longer than the three-day freshness so stale copies stay available as a fallback.
        val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)
        folder(context).listFiles()?.forEach { f -> if (f.lastModified() < cutoff) f.delete() }
    }
}
