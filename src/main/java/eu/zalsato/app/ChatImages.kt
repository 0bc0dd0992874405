package eu.zalsato.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream

// Image attached to a chat message: picked from the gallery,
// downscaled and re-encoded so its data URL stays under LIMIT characters.
// Returns a base64 data URL, or null if the picked file couldn't be decoded
// or couldn't fit after all downscale attempts.
object ChatImages {
    // Maximum length of the resulting data URL string.
    private const val LIMIT = 380_000

    /**
     * Returns null when the content can't be read, isn't decodable, is an oversized GIF, or stays
     * over LIMIT after the smallest allowed size.
     */
    fun dataUrl(context: Context, uri: Uri): String? {
        // Read failures, including a missing file or denied permission, become null instead of
        // throwing.
        val raw = runCatching {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull() ?: return null
        val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
        // A GIF is recognised by MIME type or "GIF8" header and sent unchanged, since decoding
        // would keep only one frame. No resizing is tried, so an oversized GIF gives null.
        if (mime.equals("image/gif", true) ||
            (raw.size > 6 && String(raw, 0, 6, Charsets.US_ASCII).startsWith("GIF8"))) {
            val gif = "data:image/gif;base64," + Base64.encodeToString(raw, Base64.NO_WRAP)
            return gif.takeIf { it.length <= LIMIT }
        }
        val bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return null
        var target = 1200
        var quality = 75
        repeat(10) {
            // maxOf with 1 avoids dividing by zero. A scale of 1 or more keeps the original, so
            // images are never upscaled.
            val scale = target.toFloat() / maxOf(bitmap.width, bitmap.height, 1)
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(bitmap,
                    (bitmap.width * scale).toInt().coerceAtLeast(1),
                    (bitmap.height * scale).toInt().coerceAtLeast(1), true)
            } else bitmap
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
            val url = "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            if (url.length <= LIMIT) return url
            // Too big at this size: shrink harder, first on quality, then dimensions
            if (quality > 45) quality -= 15 else target = (target * 0.75f).toInt()
            if (target < 360) return null
        }
        return null
    }

    // Decode a data URL's base64 payload back to bytes, or null if it can't be decoded.
    fun bytes(dataUrl: String?): ByteArray? {
        if (dataUrl.isNullOrBlank()) return null
        val comma = dataUrl.indexOf(',')
        if (comma < 0) return null
        // DEFAULT accepts line breaks in the payload. The MIME part before the comma is ignored.
        return runCatching { Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT) }.getOrNull()
    }
}
