/*
 * Drives MainActivity under Robolectric through Home, Search and the New tab, using shared helpers
 * that launch the app, wait for tagged nodes and scroll Home's column. Each test launches through
 * launchApp, waits for tiles, then taps and checks detail screens by tag and title. A RuleChain
 * sets StubServers up around the empty compose rule, and StubServer.failing switches error
 * responses on and off within a test.
 */
package eu.zalsato.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** Starts MainActivity (with a link when given); no update dialog, and What's New already seen unless asked. */
internal fun launchApp(link: String? = null, whatsNewSeen: Boolean = true): ActivityScenario<MainActivity> {
    // Set on StubServer before the activity starts.
    StubServer.releaseVersionCode = 51
    val app = ApplicationProvider.getApplicationContext<Application>()
    // commit writes synchronously, so the flag is stored before the activity reads preferences.
    if (whatsNewSeen) app.getSharedPreferences("cortex-anime", 0).edit().putBoolean("whatsNew.seen.510", true).commit()
    val intent = Intent(app, MainActivity::class.java)
    // setAction returns the same Intent, so the link's data lands on the launch intent; with no
    // link it stays a plain start.
    if (link != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
    return ActivityScenario.launch(intent)
}

internal fun ActivityScenario<MainActivity>.back() = onActivity { it.onBackPressedDispatcher.onBackPressed() }

/**
 * Polls for up to 15 s until at least n nodes tagged "tile" exist.
 */
internal fun ComposeTestRule.waitForTiles(n: Int = 3) =
    waitUntil(15_000) { onAllNodesWithTag("tile").fetchSemanticsNodes().size >= n }

internal fun ComposeTestRule.openDetail(title: String) {
    waitForTag("detail-back")
    waitForText(title)
}

/** Scrolls Home's column until the node is at its top. */
internal fun ComposeTestRule.scrollOnHome(node: SemanticsNodeInteraction): SemanticsNodeInteraction {
    // The first scrollable node is taken as Home's column; dy is the node's top minus the column's
    // top, so a node at y 900 in a column at y 100 scrolls by 800.
    val column = onAllNodes(hasScrollAction())[0]
    val dy = node.fetchSemanticsNode().positionInRoot.y - column.fetchSemanticsNode().positionInRoot.y
    column.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, dy) }
    return node
}

/** Scrolls Home's column until the node is at its top, then taps it. */
internal fun ComposeTestRule.tapOnHome(node: SemanticsNodeInteraction) {
    scrollOnHome(node).performClick()
}

/** Home, Search and New through MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class HomeTabsTest {
    /**
     * Empty because launchApp starts the activity through ActivityScenario rather than through the
     * rule.
     */
    private val compose = createEmptyComposeRule()

    /**
     * StubServers is the outer rule, so it is set up before and torn down after the compose rule.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StubServers()).around(compose)

    @Test
    fun homeOpensTileFeedRowAndGenre() {
        val app = launchApp()
        compose.waitForTiles()
        // The first trending tile is the best-scored title.
        compose.tapOnHome(compose.onAllNodesWithTag("tile")[0])
        compose.openDetail("Skyward Lanterns")
        app.back()
        compose.waitForTag("home-release")
        // Index 1 is the second release row on Home.
        compose.tapOnHome(compose.onAllNodesWithTag("home-release")[1])
        compose.openDetail("Iron Meridian")
        app.back()
        compose.waitForTag("genre-Action")
        compose.tapOnHome(compose.onNodeWithTag("genre-Action"))
        // The genre tap fills the search field with "Action" and narrows the grid to exactly two
        // tiles.
        compose.waitUntil(15_000) { compose.hasText("Blade of the Ninth Gate") && compose.onAllNodesWithTag("tile").fetchSemanticsNodes().size == 2 }
        compose.onNodeWithTag("search-field").assert(hasText("Action"))
    }

    @Test
    fun aHeldTileShrinksAndItsTapStillOpens() {
        launchApp()
        compose.waitForTiles()
        val tile = compose.scrollOnHome(compose.onAllNodesWithTag("tile")[0])
        // The unmerged tree is needed to reach the title text inside the tile's merged node; its
        // width at rest is the baseline for the shrink.
        val title = compose.onAllNodes(hasText("Skyward Lanterns") and hasAnyAncestor(hasTestTag("tile")), useUnmergedTree = true)[0]
        val rest = title.fetchSemanticsNode().boundsInRoot.width
        // A pointer held down without lifting leaves the tile pressed; the wait passes once the
        // title is under 99% of its rest width.
        tile.performTouchInput { down(center) }
        compose.waitUntil(5_000) { title.fetchSemanticsNode().boundsInRoot.width < rest * 0.99f }
        // Lifting completes the tap, so the detail must still open after the shrink.
        tile.performTouchInput { up() }
        compose.openDetail("Skyward Lanterns")
    }

    @Test
    fun searchShowsResultsNoMatchAndFailure() {
        val app = launchApp()
        compose.waitForTiles()
        compose.onNodeWithTag("tab-Search").performClick()
        compose.onNodeWithTag("search-field").performTextInput("lantern")
        compose.waitForTiles(1)
        // The hit opens as Home's loaded title does, with its episodes 1-7 to play.
        compose.onAllNodesWithTag("tile")[0].performClick()
        compose.openDetail("Skyward Lanterns")
        // Scrolls the episode list to a clickable "7", proving the last episode is present.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("7") and hasClickAction())
        assertFalse(compose.hasText("No episodes to play"))
        app.back()
        compose.onNodeWithTag("search-field").performTextInput("zzz")
        compose.waitForText("No matches")
        StubServer.failing = true
        // Replacement clears the previous query rather than appending to it, while the server
        // answers 500.
        compose.onNodeWithTag("search-field").performTextReplacement("drama")
        compose.waitForText("Server answered 500.")
        StubServer.failing = false
        compose.onAllNodesWithText("Try again")[0].performClick()
        compose.waitForText("Letters to the Tide")
    }

    @Test
    fun newTabListsFeedNewestFirstAndOpensRow() {
        launchApp()
        compose.waitForTiles()
        compose.onNodeWithTag("tab-New").performClick()
        // The feed mixes seconds (35 min) and milliseconds (95 min); both read right.
        compose.waitForText("EP 7 · 35 min ago")
        compose.waitForText("EP 5 · 1 h ago")
        // Scrolls until the marker row appears; the raw marker text must not show anywhere.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("NEW SERIES"))
        assertFalse(compose.hasText("ÚJ SOROZAT"))
        compose.onNode(hasTestTag("release-row") and hasText("NEW SERIES")).performClick()
        compose.openDetail("Orbit Academy")
    }

    @Test
    fun failingServerShowsErrorCardAndRetryRecovers() {
        // Set before launch so the very first loads fail.
        StubServer.failing = true
        launchApp()
        // One card for the home lists and one for the catalogue; the first retries the home lists.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Try again").fetchSemanticsNodes().size == 2 }
        assertTrue(compose.hasText("Server answered 500."))
        StubServer.failing = false
        compose.onAllNodesWithText("Try again")[0].performClick()
        compose.waitForTiles()
    }
}
