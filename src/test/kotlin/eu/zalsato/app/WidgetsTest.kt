/*
 * Puts each Glance widget on a Robolectric home screen and updates it as a launcher would. render
 * binds a new id, sets its size, sends APPWIDGET_UPDATE to the receiver and pumps the main looper
 * until an expected text shows. job runs one scenario per widget kind: the server failing with
 * nothing stored, then a tall live render whose rows are tapped, then a stale snapshot at a small
 * size. The remaining tests call loadRows, WidgetData and WidgetArt.decode directly. StubServers
 * resets the server before each test, and setUp gives WorkManager a fresh instance.
 */
package eu.zalsato.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import eu.zalsato.app.widget.AiringsWidgetReceiver
import eu.zalsato.app.widget.ReleasesWidgetReceiver
import eu.zalsato.app.widget.TrendingWidgetReceiver
import eu.zalsato.app.widget.WidgetArt
import eu.zalsato.app.widget.WidgetData
import eu.zalsato.app.widget.WidgetRow
import eu.zalsato.app.widget.loadRows
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

/** Each widget put on the home screen and updated as the launcher does it (its receiver,
 *  AppWidgetManager, Glance's WorkManager session) against the stand-ins; then the rules beneath. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetsTest {
    @get:Rule val stubs = StubServers()
    private val app = RuntimeEnvironment.getApplication()
    private val am get() = AppWidgetManager.getInstance(app)

    @Before fun setUp() {
        // WorkManager keeps one instance a JVM; each test's application gets its own.
        val c = Configuration.Builder().build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, c, WorkManagerTaskExecutor(c.taskExecutor)))
    }

    /**
     * Walks depth-first, listing each view before its children, so later entries lie deeper or
     * further along; tap relies on this order.
     */
    private fun views(v: View?): List<View> =
        if (v == null) emptyList() else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun texts(v: View?) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    /** A new widget of [receiver], [heightDp] tall, updated through APPWIDGET_UPDATE; its view once [until] shows. */
    private fun render(receiver: GlanceAppWidgetReceiver, heightDp: Float, until: String): View {
        // A fresh id for each render, so each render makes a new widget instead of redrawing one
        // already bound.
        val id = ++lastId
        shadowOf(am).addBoundWidget(id, AppWidgetProviderInfo().apply { provider = ComponentName(app, receiver.javaClass) })
        // One size, 250 dp wide and heightDp tall; the height decides how many rows fit.
        am.updateAppWidgetOptions(id, Bundle().apply { putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(SizeF(250f, heightDp))) })
        // onReceive is called directly rather than through a broadcast, so the receiver gets a
        // hand-made PendingResult for its goAsync work.
        receiver.setPendingResult(BroadcastReceiver.PendingResult(0, null, null, BroadcastReceiver.PendingResult.TYPE_UNREGISTERED, false, false, null, 0, 0))
        receiver.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        val end = System.currentTimeMillis() + 30_000
        while (texts(shadowOf(am).getViewFor(id)).none { until in it }) {
            check(System.currentTimeMillis() < end) { "'$until' not in ${texts(shadowOf(am).getViewFor(id))}" }
            // Glance's session runs on the main looper and paces its frames by the clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // The real sleep lets background threads run between looper steps; the loop fails
            // after 30 s, listing the texts it saw.
            Thread.sleep(20)
        }
        return shadowOf(am).getViewFor(id)
    }

    /** Taps the innermost clickable view holding [text]; the activity intent it started. */
    private fun tap(root: View, text: String): String {
        // Because views are listed parent first, the last clickable match is the innermost view
        // holding the text.
        views(root).last { it.hasOnClickListeners() && text in texts(it) }.performClick()
        return shadowOf(app).nextStartedActivity.let { "${it.component?.shortClassName} ${it.data}" }
    }

    /** Server down with nothing stored, a tall live widget, then server down with a stale snapshot at a small size. */
    private fun job(make: () -> GlanceAppWidgetReceiver, kind: String, prompt: String, note: String, titles: List<String>, arts: Int) {
        // The receiver must be declared for APPWIDGET_UPDATE with appwidget provider meta-data,
        // which a launcher needs in order to list it.
        assertTrue(app.packageManager.queryBroadcastReceivers(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName), PackageManager.GET_META_DATA)
            .any { it.activityInfo.name == make().javaClass.name && it.activityInfo.metaData.getInt("android.appwidget.provider") != 0 })
        StubServer.failing = true
        // With the server failing and no snapshot stored, the widget shows its prompt.
        render(make(), 300f, prompt)
        StubServer.failing = false
        val tall = render(make(), 300f, note)
        assertTrue(texts(tall).containsAll(titles))
        // Covers come back as bitmaps in ImageViews, and their count must match arts.
        val art = views(tall).filterIsInstance<ImageView>().mapNotNull { (it.drawable as? BitmapDrawable)?.bitmap }
        assertEquals(arts, art.size)
        // The stand-in's cover for 101: one solid colour from its id.
        assertEquals(java.awt.Color.HSBtoRGB(101 * 47 % 360 / 360f, 0.55f, 0.8f), art[0].getPixel(3, 3))
        assertEquals(".MainActivity cortexanime://anime/101", tap(tall, titles[0]))
        assertEquals(".MainActivity cortexanime://anime/102", tap(tall, "Iron Meridian"))
        assertEquals(".MainActivity cortexanime://new", tap(tall, "CORTEX"))
        // Backdates the stored snapshot by 50 minutes, past the 45-minute limit tested below, so
        // the next render with the server down shows SAVED.
        WidgetData.snapshot(app, kind).let { (rows, at) -> WidgetData.store(app, kind, rows, at - 50 * 60_000L) }
        StubServer.failing = true
        // The test expects one row at 100 dp: the first title shows and the second does not.
        val small = texts(render(make(), 100f, "SAVED"))
        assertTrue(titles[0] in small && titles[1] !in small)
    }

    @Test fun releasesWidget() = job(::ReleasesWidgetReceiver, "releases", "Open CortexAnime once to load the release feed.", "HU · 6 NEW",
        listOf("Skyward Lanterns", "Iron Meridian", "Blade of the Ninth Gate", "Orbit Academy"), 4)

    @Test fun airingsWidget() = job(::AiringsWidgetReceiver, "airings", "Open CortexAnime once to load the season.", "AIRING",
        listOf("Skyward Lanterns", "Iron Meridian", "Blade of the Ninth Gate", "Orbit Academy"), 4)

    @Test fun trendingWidget() = job(::TrendingWidgetReceiver, "trending", "Open CortexAnime to load the ranking.", "TOP 1",
        listOf("Skyward Lanterns", "Letters to the Tide", "Iron Meridian", "Ashes of Valhar", "NO. 1", "2", "3", "4"), 3)

    /**
     * Worked cases with the server failing: nothing stored gives an empty list marked stale, a
     * snapshot 44 minutes old is fresh, and one 46 minutes old is stale.
     */
    @Test fun rowsAreStaleWhenNeverStoredOrOlderThan45Minutes() = runBlocking {
        StubServer.failing = true
        assertEquals(emptyList<WidgetRow>() to true, loadRows(app, "airings", 6))
        val rows = listOf(WidgetRow(101, 7, "Skyward Lanterns", 1L, false))
        val now = System.currentTimeMillis()
        WidgetData.store(app, "airings", rows, now - 44 * 60_000L)
        assertEquals(rows to false, loadRows(app, "airings", 6))
        WidgetData.store(app, "airings", rows, now - 46 * 60_000L)
        assertEquals(rows to true, loadRows(app, "airings", 6))
        // An unknown kind reads the release feed.
        WidgetData.store(app, "releases", rows, now)
        assertEquals(rows to false, loadRows(app, "other", 6))
    }

    /**
     * Stored rows come back with their time unchanged. A failing fetch returns that snapshot, and
     * unreadable JSON gives an empty list with time 0.
     */
    @Test fun snapshotIsTheFallbackWhenAFetchFails() = runBlocking {
        val rows = listOf(WidgetRow(104, 12, "Letters to the Tide", 5L, true, null), WidgetRow(102, 5, "Iron Meridian", 6L, false, "http://x/102.png"))
        WidgetData.store(app, "trending", rows, 1234L)
        assertEquals(rows to 1234L, WidgetData.snapshot(app, "trending"))
        StubServer.failing = true
        assertEquals(rows to 1234L, WidgetData.fetchTrending(app, 5))
        app.getSharedPreferences("cortex-widgets", 0).edit().putString("snapshot.trending", "{not json").commit()
        assertEquals(emptyList<WidgetRow>() to 0L, WidgetData.fetchTrending(app, 5))
        StubServer.failing = false
        // With the server up, a limit of 2 keeps the first two ranked rows and stores them as the
        // new snapshot.
        assertEquals(listOf(101, 104), WidgetData.fetchTrending(app, 2).first.map { it.animeId })
        assertEquals(listOf(101, 104), WidgetData.snapshot(app, "trending").first.map { it.animeId })
    }

    /**
     * Worked cases from a 160 by 200 source: 40x50 is an exact quarter. 41x50 gets 80x100, since
     * sampling by 4 would give 40 pixels wide, under the 41 asked. 400x400 cannot enlarge the
     * image, so it stays at full size.
     */
    @Test fun decodeSamplesByPowersOfTwoKeepingTheRequestedSize() {
        val file = File(app.cacheDir, "cover.png")
        file.outputStream().use { Bitmap.createBitmap(160, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val size = { w: Int, h: Int -> WidgetArt.decode(file, w, h)?.let { it.width to it.height } }
        assertEquals(40 to 50, size(40, 50))
        assertEquals(80 to 100, size(41, 50))
        assertEquals(160 to 200, size(160, 200))
        assertEquals(160 to 200, size(400, 400))
        // A missing file, or bytes that are not an image, decode to null.
        assertNull(WidgetArt.decode(File(app.cacheDir, "none.png"), 40, 50))
        file.writeText("not an image")
        assertNull(size(40, 50))
    }

    companion object { private var lastId = 0 }
}
