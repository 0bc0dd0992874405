// Stands in for the app's catalogue and stream server behind Api.BASE (home lists, Hungarian
// catalogue, search, episode feed, stream resolve, WebVTT subtitles, HLS playlist and segments,
// cover images), for the cover lookup that Api.coversFor posts to (cortex.covers.url), and for the
// in-app update descriptor and build file that Updates reads. The social API (SocialStub.kt) shares
// its port. Every answer is computed from stubs/catalog.json and the request.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Locale
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** One parsed request; [cookies] come from the Cookie headers. */
internal class Request(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val body: String,
    val cookies: Map<String, String>,
)

/** One answer, written out by StubServer. */
internal class Reply(val status: Int, val body: ByteArray, val type: String, val headers: Map<String, String> = emptyMap())

internal fun jsonReply(status: Int, value: Any, headers: Map<String, String> = emptyMap()) =
    Reply(status, value.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8", headers)

internal fun errorReply(status: Int, message: String) = jsonReply(status, JSONObject().put("error", message))

internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

internal fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }

/** Lowercase hex, two digits a byte. */
internal fun hex(bytes: ByteArray): String = bytes.joinToString("") { String.format(Locale.ROOT, "%02x", it) }

object StubServer {
    private const val DEFAULT_RELEASE = 52
    private const val SEGMENTS = 3
    private const val SEGMENT_SECONDS = 10.0

    private var http: HttpServer? = null
    private var port = 0

    /** "http://127.0.0.1:PORT"; starts the server first when it is not running. */
    val base: String get() = "http://127.0.0.1:${start()}"

    /** true: every request outside the social API answers 500. */
    @Volatile var failing: Boolean = false
    /** The published build; its versionName follows it (52 gives "5.2"). */
    @Volatile var releaseVersionCode: Int = DEFAULT_RELEASE
    /** true: the descriptor publishes a SHA-256 that the served file does not have. */
    @Volatile var releaseBadSha: Boolean = false

    /** The data file, read once from the working directory (the project folder). */
    internal val data: JSONObject by lazy { JSONObject(File("stubs/catalog.json").readText(Charsets.UTF_8)) }
    private val titles: List<JSONObject> by lazy { data.getJSONArray("titles").objects() }
    private val images = ConcurrentHashMap<String, ByteArray>()
    private val builds = ConcurrentHashMap<Int, ByteArray>()
    private val segment: ByteArray by lazy { tsSegment() }

    /** Starts once per JVM on 127.0.0.1 (port 0 = a free one), points the app's address
     *  properties at it and returns the port. */
    @Synchronized
    fun start(port: Int = 0): Int {
        if (http != null) return this.port
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true")
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        server.executor = Executors.newFixedThreadPool(4) { task -> Thread(task, "stub-http").apply { isDaemon = true } }
        server.createContext("/") { exchange -> serve(exchange) }
        server.start()
        http = server
        this.port = server.address.port
        val url = "http://127.0.0.1:${this.port}"
        System.setProperty("cortex.api.base", url)
        System.setProperty("cortex.social.base", url)
        System.setProperty("cortex.covers.url", "$url/covers")
        return this.port
    }

    /** Knobs back to their defaults and the social data back to the seed. */
    fun reset() {
        failing = false
        releaseVersionCode = DEFAULT_RELEASE
        releaseBadSha = false
        SocialStub.reset()
    }

    private fun serve(exchange: HttpExchange) {
        try {
            val uri = exchange.requestURI
            val request = Request(
                exchange.requestMethod.uppercase(Locale.ROOT),
                uri.path,
                uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
                },
                exchange.requestBody.readBytes().toString(Charsets.UTF_8),
                exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
                    .filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') },
            )
            val reply = try {
                SocialStub.handle(request)
                    ?: if (failing) errorReply(500, "The stand-in is set to fail.")
                    else catalogue(request) ?: errorReply(404, "not found")
            } catch (e: JSONException) {
                errorReply(400, "Bad JSON: ${e.message}")
            } catch (e: Exception) {
                errorReply(500, e.toString())
            }
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            exchange.responseHeaders.set("Content-Type", reply.type)
            // A length of 0 would mean chunked, so an empty body is sent as -1 (none).
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1L else reply.body.size.toLong())
            exchange.responseBody.use { it.write(reply.body) }
        } finally {
            exchange.close()
        }
    }

    private fun catalogue(r: Request): Reply? {
        val parts = r.path.trim('/').split('/')
        if (r.method == "POST") return if (r.path == "/covers") covers(r.body) else null
        if (r.method != "GET") return null
        return when {
            r.path == "/api/home-live" -> jsonReply(200, JSONObject()
                .put("trending", JSONArray(titles.sortedByDescending { it.getDouble("score") }.map { anime(it) }))
                .put("seasonal", JSONArray(titles.filter { it.getString("status") == "RELEASING" }.map { anime(it) })))
            r.path == "/api/hu-catalog" -> jsonReply(200, JSONArray(titles.filter { "hun" in languages(it) }.map { anime(it) }))
            r.path == "/api/anilist/search" -> search(r.query["q"].orEmpty())
            r.path == "/api/app/epfeed" -> feed()
            r.path == "/api/stream/resolve" -> resolve(r.query)
            r.path == "/api/app/android-release" -> jsonReply(200, descriptor())
            parts.size == 4 && parts[0] == "subs" && parts[3].endsWith(".vtt") -> subtitles(parts[1], parts[2], parts[3].removeSuffix(".vtt"))
            parts.size == 4 && parts[0] == "stream" -> stream(parts[1], parts[2], parts[3])
            parts.size == 2 && parts[0] == "img" && parts[1].endsWith(".png") -> image(parts[1].removeSuffix(".png"), r.query["size"] == "xl")
            parts.size == 2 && parts[0] == "downloads" -> build(parts[1])
            else -> null
        }
    }

    // ---------- catalogue ----------

    private fun title(id: String?): JSONObject? = id?.toIntOrNull()?.let { n -> titles.firstOrNull { it.getInt("id") == n } }

    /** The episode when it is a number between 1 and what the title has released. */
    private fun episode(title: JSONObject, ep: String?): Int? = ep?.toIntOrNull()?.takeIf { it in 1..title.getInt("currentEpisodes") }

    private fun languages(title: JSONObject): List<String> = title.getJSONArray("languages").strings()

    private fun cover(id: Int) = "$base/img/$id.png"

    /** The shape Anime.from reads. */
    private fun anime(t: JSONObject): JSONObject {
        val id = t.getInt("id")
        return JSONObject()
            .put("anilistId", id)
            .put("title", t.getString("title"))
            .put("cover", cover(id))
            .put("bannerImage", cover(id))
            .put("synopsis", t.getString("synopsis"))
            .put("totalEpisodes", t.getInt("totalEpisodes"))
            .put("currentEpisodes", t.getInt("currentEpisodes"))
            .put("score", t.getDouble("score"))
            .put("year", t.getInt("year"))
            .put("format", t.getString("format"))
            .put("status", t.getString("status"))
            .put("genres", t.getJSONArray("genres"))
            .put("hasHungarianSub", "hun" in languages(t))
    }

    /** The AniList media shape Anime.fromAniList reads. */
    private fun aniList(t: JSONObject): JSONObject {
        val id = t.getInt("id")
        return JSONObject()
            .put("id", id)
            .put("title", JSONObject().put("english", t.getString("title")).put("romaji", t.getString("romaji")))
            .put("coverImage", JSONObject().put("large", cover(id)))
            .put("bannerImage", cover(id))
            .put("description", t.getString("synopsis"))
            .put("episodes", t.getInt("totalEpisodes"))
            .put("averageScore", (t.getDouble("score") * 10).roundToInt())
            .put("seasonYear", t.getInt("year"))
            .put("format", t.getString("format"))
            .put("status", t.getString("status"))
            .put("genres", t.getJSONArray("genres"))
    }

    private fun page(media: List<JSONObject>) =
        JSONObject().put("data", JSONObject().put("Page", JSONObject().put("media", JSONArray(media))))

    /** Titles whose English or romaji title or one of whose genres contains the query. */
    private fun search(q: String): Reply {
        val needle = q.trim()
        val hits = if (needle.isEmpty()) emptyList() else titles.filter { t ->
            (listOf(t.getString("title"), t.getString("romaji")) + t.getJSONArray("genres").strings())
                .any { it.contains(needle, ignoreCase = true) }
        }
        return jsonReply(200, page(hits.map { aniList(it) }))
    }

    /** Newest first; each item's time is now minus its age, in seconds or milliseconds as the data says. */
    private fun feed(): Reply {
        val now = System.currentTimeMillis()
        val items = data.getJSONArray("feed").objects().map { f ->
            val at = now - f.getLong("ageMin") * 60_000L
            at to JSONObject()
                .put("aid", f.getInt("aid"))
                .put("ep", f.getInt("ep"))
                .put("title", f.getString("title"))
                .put("ts", if (f.getString("unit") == "ms") at else at / 1000L)
        }.sortedByDescending { it.first }.map { it.second }
        return jsonReply(200, JSONObject().put("items", JSONArray(items)))
    }

    private fun covers(body: String): Reply {
        // Unlike a GraphQL server, this stub never reads the request's query text. Only
        // variables.ids picks titles, and ids that are not in the data are dropped without an
        // error.
        val wanted = JSONObject(body).optJSONObject("variables")?.optJSONArray("ids")
            ?.let { ids -> (0 until ids.length()).map { ids.optInt(it) } }.orEmpty().toSet()
        val media = titles.filter { it.getInt("id") in wanted }.map { t ->
            val id = t.getInt("id")
            JSONObject().put("id", id).put("coverImage", JSONObject().put("large", cover(id)).put("extraLarge", "${cover(id)}?size=xl"))
        }
        return jsonReply(200, page(media))
    }

    /** A solid PNG in a colour taken from the id; ?size=xl doubles it. */
    private fun image(idText: String, xl: Boolean): Reply? {
        val id = title(idText)?.getInt("id") ?: return null
        val png = images.getOrPut("$id:$xl") {
            val (w, h) = if (xl) (240 to 340) else (120 to 170)
            val rgb = Color.HSBtoRGB((id * 47 % 360) / 360f, 0.55f, 0.8f)
            val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            img.setRGB(0, 0, w, h, IntArray(w * h) { rgb }, 0, w)
            ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        }
        return Reply(200, png, "image/png")
    }

    // ---------- stream ----------

    private fun resolve(q: Map<String, String>): Reply {
        val t = title(q["anilistId"])
        val ep = t?.let { episode(it, q["episode"]) }
        val lang = q["lang"].orEmpty().ifBlank { "hun" }
        if (t == null || ep == null || lang !in languages(t)) return jsonReply(200, JSONObject().put("found", false))
        val id = t.getInt("id")
        val names = data.getJSONObject("languageNames")
        // The asked language first, then the title's other ones.
        val tracks = (listOf(lang) + (languages(t) - lang)).map { l ->
            JSONObject().put("file", "$base/subs/$id/$ep/$l.vtt").put("label", names.optString(l, l))
        }
        val length = SEGMENTS * SEGMENT_SECONDS
        return jsonReply(200, JSONObject()
            .put("found", true)
            .put("streamUrl", "$base/stream/$id/$ep/index.m3u8")
            .put("tracks", JSONArray(tracks))
            .put("skip", JSONObject()
                .put("intro", JSONObject().put("start", 0.0).put("end", SEGMENT_SECONDS))
                .put("outro", JSONObject().put("start", length - 5.0).put("end", length))))
    }

    /** WebVTT: the data's lines for the language, with the title and episode filled in, one cue each six seconds. */
    private fun subtitles(idText: String, epText: String, lang: String): Reply? {
        val t = title(idText) ?: return null
        val ep = episode(t, epText) ?: return null
        if (lang !in languages(t)) return null
        fun stamp(seconds: Double): String {
            val ms = (seconds * 1000).roundToLong()
            return String.format(Locale.ROOT, "%02d:%02d:%02d.%03d", ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000)
        }
        val text = buildString {
            append("WEBVTT\n\n")
            data.getJSONObject("subtitleLines").getJSONArray(lang).strings().forEachIndexed { i, line ->
                val cue = line.replace("{title}", t.getString("title")).replace("{ep}", ep.toString())
                append(i + 1).append('\n')
                append(stamp(i * 6.0 + 0.5)).append(" --> ").append(stamp(i * 6.0 + 6.0)).append('\n')
                append(cue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("\n\n")
            }
        }
        return Reply(200, text.toByteArray(Charsets.UTF_8), "text/vtt; charset=utf-8")
    }

    /** index.m3u8 (a VOD media playlist) or segN.ts of a released episode. */
    private fun stream(idText: String, epText: String, file: String): Reply? {
        val t = title(idText) ?: return null
        episode(t, epText) ?: return null
        if (file == "index.m3u8") {
            val text = buildString {
                append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:${SEGMENT_SECONDS.toInt()}\n")
                append("#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n")
                repeat(SEGMENTS) { append("#EXTINF:$SEGMENT_SECONDS,\nseg$it.ts\n") }
                append("#EXT-X-ENDLIST\n")
            }
            return Reply(200, text.toByteArray(Charsets.UTF_8), "application/vnd.apple.mpegurl")
        }
        val n = file.removePrefix("seg").removeSuffix(".ts").toIntOrNull()
        if (!file.startsWith("seg") || !file.endsWith(".ts") || n == null || n !in 0 until SEGMENTS) return null
        // Every segment of every episode is this same run of seven 188-byte packets, 1316 bytes in
        // all. Its PMT lists no elementary stream, so a player gets no audio or video frames from
        // it, unlike the segments of a real HLS stream.
        return Reply(200, segment, "video/mp2t")
    }

    /** A tiny MPEG-TS segment: a PAT, a PMT without streams, then null packets. */
    private fun tsSegment(): ByteArray {
        fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
        fun crc(section: ByteArray): ByteArray { // CRC-32/MPEG-2
            var acc = -1
            for (b in section) {
                acc = acc xor ((b.toInt() and 0xFF) shl 24)
                repeat(8) { acc = if (acc < 0) (acc shl 1) xor 0x04C11DB7 else acc shl 1 }
            }
            return bytes(acc ushr 24, acc ushr 16, acc ushr 8, acc)
        }
        fun packet(pid: Int, payload: ByteArray): ByteArray {
            val p = ByteArray(188) { 0xFF.toByte() }
            bytes(0x47, (if (pid == 0x1FFF) 0 else 0x40) or (pid shr 8), pid and 0xFF, 0x10).copyInto(p)
            payload.copyInto(p, 4)
            return p
        }
        val pat = bytes(0x00, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xF0, 0x00)
        val pmt = bytes(0x02, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0xFF, 0xFF, 0xF0, 0x00)
        val out = ByteArrayOutputStream()
        out.write(packet(0x0000, bytes(0) + pat + crc(pat)))
        out.write(packet(0x1000, bytes(0) + pmt + crc(pmt)))
        repeat(5) { out.write(packet(0x1FFF, ByteArray(0))) }
        return out.toByteArray()
    }

    // ---------- update feed ----------

    /** ~200 KB of bytes fixed by the version code. */
    private fun buildBytes(code: Int): ByteArray =
        builds.getOrPut(code) { ByteArray(200 * 1024 + code).also { Random(code.toLong()).nextBytes(it) } }

    private fun descriptor(): JSONObject {
        val code = releaseVersionCode
        val file = buildBytes(code)
        val digest = MessageDigest.getInstance("SHA-256").digest(if (releaseBadSha) file + code.toByte() else file)
        return JSONObject()
            .put("versionName", "${code / 10}.${code % 10}")
            .put("versionCode", code)
            .put("url", "$base/downloads/cortexanime-$code.apk")
            .put("size", file.size.toLong())
            .put("sha256", hex(digest))
            .put("notes", data.getJSONArray("releaseNotes"))
            .put("minSdk", 23)
    }

    private fun build(file: String): Reply? {
        val code = file.removePrefix("cortexanime-").removeSuffix(".apk").toIntOrNull()
        if (!file.startsWith("cortexanime-") || !file.endsWith(".apk") || code == null || code <= 0) return null
        // The served file is seeded random bytes, 204,800 plus the version code long (52 gives
        // 204,852). It is not a ZIP archive as a real APK is, so only its size and SHA-256 can be
        // checked; it cannot be installed.
        return Reply(200, buildBytes(code), "application/vnd.android.package-archive")
    }
}
