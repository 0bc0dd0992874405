package eu.zalsato.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.rules.ExternalResource
import stubs.StubServer

/**
 * Starts the stand-in servers (stubs/) before the activity launches and resets their data. It also
 * applies snapshot writes made outside composition: Compose's own applier starts once a JVM, on the
 * first test's main looper, and later tests of a class would see no state change.
 */
class StubServers : ExternalResource() {
    private var handle: ObserverHandle? = null
    private val posted = AtomicBoolean()

    override fun before() {
        StubServer.start()
        StubServer.reset()
        // The view-model factory keeps the first Application of the JVM in a static; Robolectric
        // makes one a test, and a device has one a process.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val main = Handler(Looper.getMainLooper())
        handle = Snapshot.registerGlobalWriteObserver {
            if (posted.compareAndSet(false, true)) main.post { posted.set(false); Snapshot.sendApplyNotifications() }
        }
    }

    override fun after() { handle?.dispose() }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = true, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForTag(tag: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun SemanticsNodeInteractionsProvider.hasText(text: String) =
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/** Draws the activity's window into a bitmap (needs Robolectric's native graphics). */
fun screenBitmap(activity: Activity): Bitmap {
    val view = activity.window.decorView
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}

/** How many pixels of the window's bitmap within [area] have a red channel that [red] accepts. */
fun Bitmap.countPixels(area: Rect, red: (Int) -> Boolean): Int {
    var n = 0
    for (x in area.left.toInt() until area.right.toInt()) for (y in area.top.toInt() until area.bottom.toInt()) {
        if (red(android.graphics.Color.red(getPixel(x, y)))) n++
    }
    return n
}

/** Draws the activity's window into a PNG. */
fun saveScreen(activity: Activity, file: File) {
    val bitmap = screenBitmap(activity)
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
