/*
 * Tests the rules behind SocialStore, SocialApi.login and ChatImages under Robolectric. The login
 * test serves a JDK HttpServer on a free loopback port. Its cookie header and JSON body come from
 * captured variables that are read on each request, and a system property points SocialApi at the
 * server before the first call. The picture test registers byte arrays as content URIs on the
 * shadow content resolver, so ChatImages.dataUrl reads them as it would read a picked file.
 */
package eu.zalsato.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The rules beneath the Friends tab: the stored session, the sign-in answer, picture encoding. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SocialRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun signedInNeedsCookieAndAccountWithPositiveId() {
        val store = SocialStore(app)
        store.cookie = "cx_session=a"
        assertFalse(store.signedIn)
        store.account = SocialAccount(0, "ann", null)
        assertFalse(store.signedIn)
        store.account = SocialAccount(4, "ann", null)
        assertTrue(store.signedIn)
        // clear drops the account as well as the cookie.
        store.clear()
        assertFalse(store.signedIn)
        assertNull(store.account)
    }

    @Test
    fun sessionNeedsCookieAndPositiveId() {
        var setCookie: String? = null
        var answer = ""
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path gets the same reply. The variables are read on each request, so changing them
        // between logins changes the answer.
        server.createContext("/") { ex ->
            setCookie?.let { ex.responseHeaders.add("Set-Cookie", it) }
            val body = answer.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // Read once, when SocialApi first loads; nothing else in this JVM uses it.
            System.setProperty("cortex.social.base", "http://127.0.0.1:${server.address.port}")
            // runCatching turns each failure into a Result, so its message can be compared.
            fun login() = runBlocking { runCatching { SocialApi.login("ann@example.test", "pw") } }
            answer = """{"user":{"id":3,"username":"ann"}}"""
            // A valid user without a Set-Cookie header is refused.
            assertEquals("The server did not open a session.", login().exceptionOrNull()?.message)
            setCookie = "cx_session=abc; Path=/; HttpOnly"
            answer = """{"user":{"id":0,"username":"ann"}}"""
            assertEquals("The server answer was incomplete.", login().exceptionOrNull()?.message)
            answer = """{"user":{"id":3,"username":"ann"}}"""
            // The session keeps only the cookie's name=value part, without Path and HttpOnly. The
            // account takes the e-mail given at login, since the answer has none.
            assertEquals("cx_session=abc" to SocialAccount(3, "ann", "ann@example.test"), login().getOrThrow())
        } finally {
            // stop(0) closes the server at once, even if the assertions failed.
            server.stop(0)
        }
    }

    private fun dataUrl(bytes: ByteArray): String? {
        // The byte count in the path keeps the three URIs apart, since each test input has a
        // different size.
        val uri = Uri.parse("content://test.pictures/${bytes.size}")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        return ChatImages.dataUrl(app, uri)
    }

    @Test
    fun dataUrlShrinksPicturesAndPassesGifsUnderTheLimit() {
        // The fixed seed 7 gives the same noise, and so the same JPEG sizes, on every run; the or
        // sets full alpha.
        val random = Random(7)
        // Noise: no JPEG of it at 1200 px fits, so the loop lowers the quality too.
        val photo = Bitmap.createBitmap(IntArray(2400 * 1600) { random.nextInt() or 0xFF000000.toInt() }, 2400, 1600, Bitmap.Config.ARGB_8888)
        val jpeg = ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val url = dataUrl(jpeg)!!
        val sent = ChatImages.bytes(url)!!.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertTrue(url.startsWith("data:image/jpeg;base64,") && url.length <= 380_000)
        // 2400 × 1600 scaled to a 1200 px width keeps 3:2 and gives 1200 × 800.
        assertEquals(1200 to 800, sent.width to sent.height)
        // A GIF goes as it is while its data URL fits; bytes that are no picture go nowhere.
        val gif = ByteArray(280_000).also { "GIF89a".toByteArray().copyInto(it) }
        assertEquals("data:image/gif;base64," + Base64.encodeToString(gif, Base64.NO_WRAP), dataUrl(gif))
        // 5000 bytes of 1 carry no picture header, so dataUrl returns null.
        assertNull(dataUrl(ByteArray(5000) { 1 }))
    }
}
