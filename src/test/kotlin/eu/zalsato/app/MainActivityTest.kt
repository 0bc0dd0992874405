/*
 * Launches MainActivity under Robolectric with native graphics and checks the first screen once
 * the What's New viewer has been closed with Back. RuleChain makes StubServers the outer rule, so
 * it starts before the compose rule launches the activity and ends after it. The test waits for
 * Home's tiles and asserts the five tab tags. It then walks the unmerged semantics tree, prints
 * every text on the screen and writes a screenshot.
 */
package eu.zalsato.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The README's start: MainActivity against the stand-ins, five tabs, Home filled. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StubServers()).around(compose)

    @Test
    fun startsOnHomeWithFiveTabs() {
        // What's New opens on the first start; the viewer closes it with Back.
        compose.waitForText("WHAT'S NEW")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Home counts as filled once at least three nodes tagged tile exist; the wait fails after
        // 15 s.
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("tile").fetchSemanticsNodes().size >= 3 }
        for (label in listOf("Home", "Search", "New", "Friends", "Profile")) {
            compose.onNodeWithTag("tab-$label").assertIsDisplayed()
        }
        // What the first screen shows, and a picture of it.
        val texts = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            fun walk(n: androidx.compose.ui.semantics.SemanticsNode): List<String> =
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::walk)
            walk(root)
        }
        println("First screen: " + texts.distinct().joinToString(" | "))
        File("target/start.png").also { saveScreen(compose.activity, it) }.let { println("Saved ${it.absolutePath}") }
    }
}
