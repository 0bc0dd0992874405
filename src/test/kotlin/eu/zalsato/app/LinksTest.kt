/*
 * Checks deep links, dynamic shortcuts and the What's New dialog through MainActivity. Links are
 * checked first against the package manager, then sent to the running activity through link, which
 * hands a VIEW intent to onNewIntent. play opens the player from a link while responses fail and
 * the clock is under manual control, then backs out and restores both.
 */
package eu.zalsato.app

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** Deep links, app shortcuts and What's New through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class LinksTest {
    private val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StubServers()).around(compose)

    /**
     * Uses callActivityOnNewIntent, the path by which a singleTop activity receives a second link.
     */
    private fun ActivityScenario<MainActivity>.link(uri: String) = onActivity {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }

    /** The player polls its position for ever, so the clock goes by hand while it shows; the
     *  stand-in fails the stream lookup, so ExoPlayer is not driven off Robolectric's main thread. */
    private fun ActivityScenario<MainActivity>.play(uri: String, title: String, episode: Int) {
        StubServer.failing = true
        compose.mainClock.autoAdvance = false
        link(uri)
        // With autoAdvance off, each poll moves the clock 100 ms so the player screen and its
        // episode text can settle.
        compose.waitUntil(15_000) { compose.mainClock.advanceTimeBy(100); compose.hasText("Episode $episode") && compose.hasText(title) }
        compose.mainClock.autoAdvance = true
        // Leaves the player; the wait below passes once no player-back node remains.
        back()
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("player-back").fetchSemanticsNodes().isEmpty() }
        StubServer.failing = false
    }

    @Test
    fun linksLandWhereTheySay() {
        // The manifest routes each host to MainActivity, and a second link reaches the running one.
        for (host in listOf("anime/1", "watch/1/2", "new")) {
            val hit = app.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse("cortexanime://$host")), 0)
            // targetActivity is set when the match is an activity-alias; otherwise the activity's
            // own name is compared.
            assertEquals(host, MainActivity::class.java.name, hit?.activityInfo?.targetActivity ?: hit?.activityInfo?.name)
        }
        val info = app.packageManager.getActivityInfo(ComponentName(app, MainActivity::class.java), 0)
        // singleTop means a later link is delivered to the running activity's onNewIntent, which
        // link() imitates.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode)
        // 103 is in no release row: the detail opens once the catalogue has loaded.
        val ui = launchApp("cortexanime://anime/103")
        compose.openDetail("Café Tsubaki & Friends")
        ui.play("cortexanime://watch/101", "Skyward Lanterns", 1)
        ui.back()
        compose.waitForTiles()
        ui.link("cortexanime://new")
        compose.waitForText("Hungarian releases, newest first")
    }

    @Test
    fun linkWithoutNumberIsDroppedAndTheNextOneIsHandled() {
        // A link with no number after anime/.
        val ui = launchApp("cortexanime://anime/")
        compose.waitForTiles()
        // A second of clock time passes, yet no detail screen opens; the following watch link must
        // still play.
        compose.mainClock.advanceTimeBy(1_000)
        assertTrue(compose.onAllNodesWithTag("detail-back").fetchSemanticsNodes().isEmpty())
        ui.play("cortexanime://watch/102/3", "Iron Meridian", 3)
    }

    @Test
    fun shortcutsFollowTheHungarianCatalogue() {
        launchApp()
        // Five shortcuts: one per anime id 101–104 plus new-hungarian.
        compose.waitUntil(15_000) { ShortcutManagerCompat.getDynamicShortcuts(app).size == 5 }
        val shortcuts = ShortcutManagerCompat.getDynamicShortcuts(app).associateBy { it.id }
        assertEquals(setOf("anime-101", "anime-102", "anime-103", "anime-104", "new-hungarian"), shortcuts.keys)
        assertEquals("cortexanime://anime/101", shortcuts.getValue("anime-101").intent.dataString)
        assertEquals("cortexanime://new", shortcuts.getValue("new-hungarian").intent.dataString)
    }

    @Test
    fun whatsNewShowsOnTheFirstStartOnly() {
        val first = launchApp(whatsNewSeen = false)
        compose.waitForText("WHAT'S NEW")
        first.back()
        compose.waitForTiles()
        // A second start with the same preferences.
        launchApp(whatsNewSeen = false)
        // Two seconds give the dialog time to appear if it were going to.
        compose.mainClock.advanceTimeBy(2_000)
        assertFalse(compose.hasText("WHAT'S NEW"))
    }
}
