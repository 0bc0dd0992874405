package eu.zalsato.app

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText as withText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.StubServer

/** MainActivity against the stand-ins, as the viewer uses it: Home's tiles, the detail, the player. */
@OptIn(ExperimentalTestApi::class)
abstract class PlayerRun {
    // A standard test dispatcher resumes the screen's effects on the main thread (ExoPlayer's
    // thread) as the app's main dispatcher does, not on the IO thread that answered a request.
    protected val compose = createEmptyComposeRule(StandardTestDispatcher())
    private var scenario: ActivityScenario<*>? = null

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StubServers()).around(compose)
        .around(object : ExternalResource() { override fun after() { scenario?.close() } })

    protected val app: Application = ApplicationProvider.getApplicationContext()

    /** The application AppState is made with: Lifecycle's factory keeps the JVM's first one, so
     *  from a class's second test on it is not this test's. Settings read its application context. */
    protected val used: Application get() = ViewModelProvider.AndroidViewModelFactory.getInstance(app).create(AppState::class.java).application

    protected fun prefs(edit: SharedPreferences.Editor.() -> Unit) = listOf(used, used.applicationContext).forEach {
        it.getSharedPreferences("cortex-anime", 0).edit().clear().putBoolean("whatsNew.seen.510", true).apply(edit).commit()
    }

    /** Starts the activity, by default MainActivity without the update prompt for build 5.2. */
    protected fun launch(link: String? = null, activity: Class<out ComponentActivity> = MainActivity::class.java): ActivityScenario<ComponentActivity> {
        StubServer.releaseVersionCode = 51
        return ActivityScenario.launch<ComponentActivity>(Intent(app, activity).setData(link?.let(Uri::parse))).also { scenario = it }
    }

    private fun scroll(node: SemanticsNodeInteraction, dy: Float) {
        node.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, dy) }
        compose.mainClock.advanceTimeByFrame()
    }

    /** Starts the app and opens Home's first tile: Skyward Lanterns, 7 of its 12 episodes out. */
    protected fun openTile(edit: SharedPreferences.Editor.() -> Unit = {}) {
        prefs(edit)
        launch()
        compose.waitForTag("tile")
        val tile = compose.onAllNodesWithTag("tile").onFirst()
        val home = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onFirst()
        scroll(home, tile.fetchSemanticsNode().positionInRoot.y - 50f)
        tile.performClick()
        compose.waitForTag("detail-back")
        scroll(compose.onNode(hasScrollToIndexAction()), 300f)
    }

    protected fun episode(n: Int) = compose.onNode(withText("$n") and hasClickAction())

    /** Taps the episode and waits until the 30 s stream is prepared. */
    protected fun play(n: Int) {
        episode(n).performClick()
        playUntil { compose.hasText("Episode $n") && compose.hasText("0:30") }
    }

    /** Lets time pass: Robolectric's clock drives ExoPlayer, the test clock the screen. */
    protected fun playUntil(step: Long = 100, done: () -> Boolean) = compose.waitUntil(20_000) {
        ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
        compose.mainClock.advanceTimeBy(step)
        done()
    }

    protected fun shows(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerFlowTest : PlayerRun() {
    /** Three steps of 10 s forward reach the end of the 30 s stream. */
    private fun playToEnd() {
        repeat(3) { compose.onNodeWithTag("player-forward").performClick() }
        playUntil { shows("next-countdown") || shows("guard-prompt") }
    }

    @Test
    fun tileOpensDetailWithTheStandInsEpisodes() {
        openTile()
        assertTrue(compose.hasText("Skyward Lanterns") && compose.hasText("RELEASING"))
        (1..7).forEach { episode(it).assertExists() }
        episode(8).assertDoesNotExist()
    }

    @Test
    fun episodePlaysWithCaptionsAndSkipsTheIntro() {
        openTile()
        play(1)
        // The first cue (0.5-6 s) lies inside the intro window (0-10 s).
        playUntil { compose.hasText("Skyward Lanterns — 1. rész") }
        compose.onNodeWithTag("player-skip").assertTextEquals("Skip intro").performClick()
        compose.waitForText("Hol voltál ilyen sokáig?")
        assertFalse(shows("player-skip"))
        assertEquals(101 to 1, Settings(used).history().first().let { it.animeId to it.episode })
    }

    @Test
    fun endCountsDownToTheNextEpisodeThenTheGuardAsks() {
        openTile { putInt("player.watchGuard.episodes", 2) }
        play(1)
        playToEnd()
        compose.onNodeWithTag("next-countdown").assertTextEquals("Episode 2 starts in 8 s")
        // When it runs out, episode 2 plays.
        playUntil { compose.hasText("Skyward Lanterns — 2. rész") }
        playToEnd()
        // Two finished episodes reach the guard count: the prompt comes instead of the countdown.
        assertTrue(shows("guard-prompt") && !shows("next-countdown"))
        playUntil(500) { compose.hasText("Paused by the watch guard.") }
        // Carrying on hands over to auto-next.
        compose.onNodeWithTag("guard-continue").performClick()
        compose.onNodeWithTag("next-countdown").assertTextEquals("Episode 3 starts in 8 s")
        assertFalse(shows("guard-prompt"))
    }

    @Test
    fun unknownEpisodeShowsTheResolveError() {
        prefs {}
        launch("cortexanime://anime/watch/101/8")
        compose.waitForTag("player-error")
        compose.onNodeWithTag("player-error").assertTextEquals("This episode has no playable source right now.")
        assertTrue(shows("player-retry") && shows("player-back"))
    }

    @Test
    fun endedEpisodeArmsTheGuardOrAutoNext() {
        val anime = Anime(101, "A", null, null, "", 12, 7, null, null, null, null, emptyList(), true)
        /** Finished count, guard prompt, guard seconds and next countdown after an episode ends. */
        fun ended(episode: Int, before: Int, a: Anime = anime, edit: SharedPreferences.Editor.() -> Unit = {}): List<Any> {
            prefs(edit)
            val finished = mutableStateOf(before)
            val guard = mutableStateOf(false)
            val seconds = mutableStateOf(0)
            val next = mutableStateOf(0)
            PlayerScreenPlayerListener(Settings(used), a, finished, mutableStateOf(episode), guard, seconds, next, mutableStateOf(false))
                .onPlaybackStateChanged(Player.STATE_ENDED)
            return listOf(finished.value, guard.value, seconds.value, next.value)
        }
        assertEquals(listOf(1, false, 0, 8), ended(1, 0))
        assertEquals(listOf(4, true, 30, 0), ended(3, 3))
        // The guard count is clamped to 2..8.
        assertEquals(listOf(2, true, 30, 0), ended(3, 1) { putInt("player.watchGuard.episodes", 1) })
        assertEquals(listOf(4, false, 0, 8), ended(3, 3) { putBoolean("player.watchGuard.enabled", false) })
        assertEquals(listOf(1, false, 0, 0), ended(1, 0) { putBoolean("player.autoNext", false) })
        // maxEpisodes: the released count, or the total when none is known.
        assertEquals(listOf(1, false, 0, 0), ended(7, 0))
        assertEquals(listOf(1, false, 0, 8), ended(7, 0, anime.copy(currentEpisodes = 0)))
    }

    @Test
    fun captionSitsAndDrawsAsTheProfilePreviewDoes() {
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        val style = mutableStateOf("standard" to "box")
        lateinit var activity: ComponentActivity
        launch(activity = ComponentActivity::class.java).onActivity {
            activity = it
            it.setContent {
                Box(Modifier.size(300.dp, 160.dp).background(Color.White).testTag("stage")) {
                    Caption("Hello there", 20f, style.value.second, style.value.first, Modifier.matchParentSize())
                }
            }
        }
        /** The caption's bounds in the 300 x 160 dp stage, and the stage's dark pixels. */
        fun draw(position: String, background: String): Pair<Rect, Int> {
            style.value = position to background
            compose.mainClock.advanceTimeByFrame()
            val stage = compose.onNodeWithTag("stage").fetchSemanticsNode().boundsInWindow
            val caption = compose.onNodeWithTag("player-caption", useUnmergedTree = true).fetchSemanticsNode().boundsInWindow
            return caption.translate(-stage.left, -stage.top) to screenBitmap(activity).countPixels(stage) { it < 100 }
        }
        val px = { dp: Int -> with(compose.density) { dp.dp.toPx() } }
        val (standard, boxDark) = draw("standard", "box")
        val (high, _) = draw("high", "box")
        val (low, _) = draw("low", "box")
        val (plain, noneDark) = draw("standard", "none")
        val (_, outlineDark) = draw("standard", "outline")
        // Standard is centred, high sits 10 dp under the top and low 10 dp over the bottom.
        assertTrue(abs(standard.center.y - px(80)) < 1f)
        assertTrue(abs(high.top - px(10)) < 1f)
        assertTrue(abs(low.bottom - px(150)) < 1f)
        // The box pads 5 dp above and below and fills the caption; white text alone draws nothing
        // dark; the outline draws a black copy behind it.
        assertTrue(abs(standard.height - plain.height - px(10)) < 1f)
        assertTrue(boxDark >= standard.width * standard.height * 0.5f)
        assertEquals(0, noneDark)
        assertTrue(outlineDark in 1 until boxDark)
    }
}
