/*
 * Drives MainActivity's Friends tab under Robolectric against StubServer's social data. The rule
 * chain runs StubServers first, then quiet, then launches the activity, so server data and
 * preferences are ready before the first frame. Tests act through test tags and visible texts,
 * read the saved session through store, and call SocialApi directly to set up or check server
 * state. Every wait fails the test after 15 seconds.
 */
package eu.zalsato.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

/** The Friends tab through MainActivity against the social stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h900dp")
class SocialScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    // No What's New and no update dialog over the tabs.
    private val quiet = object : ExternalResource() {
        // Runs before launch, since these values matter only then; commit() writes synchronously,
        // so the new activity already reads the flag.
        override fun before() {
            StubServer.releaseVersionCode = 51
            RuntimeEnvironment.getApplication().getSharedPreferences("cortex-anime", 0).edit().putBoolean("whatsNew.seen.510", true).commit()
        }
    }

    /**
     * Outer to inner: StubServers, then quiet, then the compose rule, which must come last so the
     * activity starts only after both have run.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StubServers()).around(quiet).around(compose)

    // The screen's store: AppState's application (the JVM's first one under Robolectric).
    private val store get() = SocialStore(ViewModelProvider(compose.activity)[AppState::class.java].application)

    private fun tap(tag: String) = compose.onNodeWithTag(tag).performClick()
    /**
     * performTextInput appends to whatever the field already holds.
     */
    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performTextInput(text)
    private fun gone(text: String) = compose.waitUntil(15_000) { !compose.hasText(text) }

    /**
     * Clears SocialStore first, then waits for the email field, which this test expects when no
     * session is stored.
     */
    private fun signIn(email: String, password: String) {
        store.clear()
        tap("tab-Friends")
        compose.waitForTag("social-email")
        type("social-email", email)
        type("social-password", password)
        tap("social-submit")
    }

    private fun signInHanna() {
        signIn("hanna@example.test", "cortex-hanna")
        // Sign-in is done once the thread list shows the unread marker that the seeded messages
        // give.
        compose.waitForTag("unread-bence")
    }

    @Test
    fun signInShowsServerErrorAndRegisters() {
        signIn("hanna@example.test", "wrong")
        compose.waitForText("Wrong email or password.")
        assertFalse(store.signedIn)
        // The form keeps its fields when switched to registration, so the email is replaced, and
        // the password from the failed sign-in becomes the new account's password.
        tap("social-mode")
        type("social-username", "zoe")
        compose.onNodeWithTag("social-email").performTextReplacement("zoe@example.test")
        tap("social-submit")
        compose.waitForText("@zoe · 0 unread")
        assertEquals("zoe", store.account?.username)
    }

    @Test
    fun friendsAndRequests() {
        // Registered before sign-in so that the search can suggest it; first is its session
        // cookie, which the last step uses.
        val kata = runBlocking { SocialApi.register("kata", "kata@example.test", "pw") }
        signInHanna()
        compose.onNodeWithTag("unread-bence", useUnmergedTree = true).assertExists()
        compose.waitForText("@hanna · 2 unread")
        compose.waitForText("Accept")
        compose.onNodeWithText("Accept").performClick()
        gone("Accept")
        // substring = false matches only a node whose whole text is the name, which is the new
        // friend row.
        compose.waitForText("bence", substring = false)
        // An unknown name first: a successful add reloads the lists, which clears the error line.
        type("add-friend-field", "nobody")
        tap("add-friend-send")
        compose.waitForText("No such user.")
        // Part of a name suggests the user; the suggestion fills the field.
        type("add-friend-field", "ka")
        compose.waitForText("@kata")
        compose.onNodeWithText("@kata").performClick()
        tap("add-friend-send")
        // Checked with the addressee's own cookie: its incoming requests must list exactly the
        // sender.
        compose.waitUntil(15_000) { runBlocking { SocialApi.requests(kata.first) }.map { it.username } == listOf("hanna") }
    }

    @Test
    fun chatSendsTextAndPicturesAndDeletes() {
        signInHanna()
        compose.onNodeWithTag("unread-bence", useUnmergedTree = true).performClick()
        compose.waitForText("Este")
        type("chat-field", "Hello bence")
        tap("chat-send")
        compose.waitForText("Hello bence")
        // Sending must clear before the next pick starts.
        gone("Sending")
        pick(png(), "small")
        compose.waitUntil(15_000) { runCatching { compose.onNodeWithContentDescription("Picture").assertExists() }.isSuccess }
        // 300,000 bytes behind a GIF header: the file reads as a picture, then is refused with the
        // app's own message rather than the server's 413 text.
        pick(ByteArray(300_000).also { "GIF89a".toByteArray().copyInto(it) }, "big")
        compose.waitForText("That picture is too large to send.")
        gone("Sending")
        assertFalse(compose.hasText("Not sent"))
        compose.onNodeWithText("Hello bence").performTouchInput { longClick() }
        gone("Hello bence")
        tap("chat-back")
        // Opening the thread marked it read, so the header falls to 0 unread and the row loses its
        // marker.
        compose.waitForText("@hanna · 0 unread")
        compose.onNodeWithTag("unread-bence", useUnmergedTree = true).assertDoesNotExist()
    }

    @Test
    fun signOutEmptiesStore() {
        signInHanna()
        val cookie = store.cookie!!
        compose.onNodeWithContentDescription("Sign out").performClick()
        compose.waitForTag("social-email")
        assertFalse(store.signedIn)
        assertNull(store.cookie)
        // The old cookie no longer works on the server, so sign-out ended the session there and
        // not only in the store.
        assertNull(runBlocking { SocialApi.me(cookie) })
    }

    @Test
    fun sendActionSendsDraftToSelectedThread() {
        store.cookie = runBlocking { SocialApi.login("hanna@example.test", "cortex-hanna") }.first
        val draft = mutableStateOf(" Szia ")
        val sending = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        val threads = mutableStateOf<List<SocialThread>>(emptyList())
        val selected = mutableStateOf<SocialThread?>(SocialThread(2, "bence", null, "", 0L, false, 0))
        // runBlocking returns only after coroutines launched in its scope finish, so the asserts
        // below see the completed send.
        fun send() = runBlocking { SocialSendAction(this, draft, store, sending, error, threads, mutableStateOf(false), selected)() }
        send()
        // Worked case: " Szia " goes out trimmed, so the thread's last becomes Szia and the draft
        // is emptied to "".
        assertEquals(listOf("" to "Szia"), threads.value.map { draft.value to it.last })
        assertFalse(sending.value)
        // A refused send keeps the draft and shows the server's message.
        draft.value = "Hi"
        selected.value = selected.value!!.copy(username = "nobody")
        send()
        assertEquals("Hi" to "No such user.", draft.value to error.value)
    }

    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Answers the picture button's GetContent request with [bytes] under a content Uri. */
    private fun pick(bytes: ByteArray, name: String) {
        val uri = Uri.parse("content://test.pictures/$name")
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        tap("chat-picture")
        compose.waitForIdle()
        // Robolectric records the request that the picture button started instead of opening a
        // picker.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // Delivers RESULT_OK with the Uri on the UI thread, as a picker would.
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }
}
