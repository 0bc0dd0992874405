/*
 * Drives MainActivity's Profile tab and checks what it shows and what it stores: playback, guard
 * and caption settings, theme and display mode, launcher icons, history, downloads, the account
 * card and the About links. QuietStart sets the published build and marks What's New as seen
 * before the activity starts. It also clears AppearanceStore's static instance, so each test reads
 * appearance afresh. NoMidnightPm rejects any component whose class ends in Midnight, and one test
 * uses it to check that a refused icon switch leaves the other aliases untouched. Results are read
 * back through Settings, AppearanceStore, LauncherIcons and Downloads, often after the activity is
 * recreated.
 */
package eu.zalsato.app

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED as OFF
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED as ON
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.media3.exoplayer.offline.*
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import stubs.StubServer

/** MainActivity against the stand-ins, What's New already seen and the given build published. */
abstract class QuietStart(build: Int) {
    /**
     * The rule launches MainActivity itself. It sits innermost in the chain, so the setup in
     * before() has already run when the activity starts.
     */
    protected val ui = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StubServers()).around(object : ExternalResource() {
        // Runs after StubServers is up and before the launch, so the first screen already sees the
        // build number and the seen flag.
        override fun before() {
            StubServer.releaseVersionCode = build
            // commit writes synchronously, so the flag is stored before MainActivity reads it.
            ctx().getSharedPreferences("cortex-anime", 0).edit().putBoolean("whatsNew.seen.510", true).commit()
            // Singletons that outlive a test in this JVM (a device has one application a process).
            forget(AppearanceStore::class.java, "instance")
        }
    }).around(ui)

    /**
     * Sets a static field to null through reflection. set is called without a receiver, so the
     * field must be static; isAccessible lets it reach a private field.
     */
    protected fun forget(c: Class<*>, field: String) = c.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    protected fun ctx(): Context = ApplicationProvider.getApplicationContext()
    /**
     * The node is scrolled into view before the click, because Profile's sections are longer than
     * the screen.
     */
    protected fun tap(tag: String) = ui.onNodeWithTag(tag).performScrollTo().performClick()
    protected fun tapText(text: String) = ui.onNodeWithText(text).performScrollTo().performClick()
    /**
     * recreate rebuilds the activity in the same process, so the new screen has to read its values
     * back from storage.
     */
    protected fun restart() { ui.activityRule.scenario.recreate(); ui.waitForIdle() }
    /**
     * The APPEARANCE heading is the sign that Profile has been composed.
     */
    protected fun profile() { ui.onNodeWithTag("tab-Profile").performClick(); ui.waitForText("APPEARANCE") }
}

/** A build without the Midnight alias: the platform refuses to enable it. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class NoMidnightPm : ShadowApplicationPackageManager() {
    @Implementation
    override fun setComponentEnabledSetting(c: ComponentName, state: Int, flags: Int) {
        // require throws before the real setting is applied, so a Midnight alias keeps its
        // manifest state.
        require(!c.className.endsWith("Midnight")) { "Component class ${c.className} does not exist" }
        super.setComponentEnabledSetting(c, state, flags)
    }
}

@RunWith(RobolectricTestRunner::class)
class ProfileTest : QuietStart(build = 51) {
    /**
     * A getter, so every read asks the current activity's ViewModelProvider for its AppState.
     */
    private val state get() = ViewModelProvider(ui.activity)[AppState::class.java]
    private val settings get() = Settings(ctx())
    /**
     * An alias component is named by the package plus LauncherIcon.alias. The result is a
     * COMPONENT_ENABLED_STATE value, where 0 means the manifest default.
     */
    private fun alias(icon: LauncherIcon) = ctx().packageManager.getComponentEnabledSetting(ComponentName(ctx(), "eu.zalsato.app" + icon.alias))

    @Test fun playbackGuardAndCaptionSettingsSurviveARestart() {
        profile()
        tap("speed-1.5"); tap("auto-next"); tap("guard-eps-6"); tap("guard-min-60"); tap("lang-eng")
        tapText("Outline"); tapText("High")
        // onNode needs exactly one node with SetProgress, here the caption size slider; 30 reads
        // back as subtitleSize 30f and as "Size  30 pt".
        ui.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        restart(); profile()
        with(settings) {
            // Comparing one list reports every stored value at once when any of them differs.
            assertEquals(listOf(1.5f, false, 6, 60, "eng", "outline", "high", 30f),
                listOf(defaultSpeed, autoNext, guardEpisodes, guardMinutes, streamLang, captionBackground, captionPosition, subtitleSize))
        }
        ui.onNodeWithTag("auto-next").assertIsOff()
        ui.onNodeWithText("Size  30 pt").assertExists()
        // Tapping the guard switch turns the guard off, which shows both in storage and as the OFF
        // label.
        tap("guard-switch")
        assertEquals(false, settings.guardEnabled)
        ui.onNodeWithText("OFF").assertExists()
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theOutlinePreviewDrawsItsTextOverTheBlackCopy() {
        profile()
        /** Light pixels within the preview caption, drawn with the chosen background. */
        fun lightPixels(background: String): Int {
            tapText(background)
            // [0] takes the first node with the preview sentence; its window bounds limit the
            // pixel count to the text's own area.
            val text = ui.onAllNodesWithText("Így néz ki a felirat a lejátszóban")[0].performScrollTo().fetchSemanticsNode().boundsInWindow
            return screenBitmap(ui.activity).countPixels(text) { it > 150 }
        }
        val plain = lightPixels("None")
        assertTrue(plain > 0)
        // Outline must keep at least 80% of the plain text's light pixels, which shows the text is
        // drawn over its black copy and not hidden under it.
        assertTrue(lightPixels("Outline") >= plain * 0.8f)
    }

    @Test fun themeAndModeRecolourAtOnceAndPersist() {
        profile()
        // Swatches are found by shape: clickable, with no text and no role. Labelled buttons and
        // the switch are excluded, and the indexes follow CortexTheme ordinals.
        val swatches = ui.onAllNodes(SemanticsMatcher("theme swatch") {
            SemanticsActions.OnClick in it.config && it.config.getOrNull(SemanticsProperties.Text) == null && it.config.getOrNull(SemanticsProperties.Role) == null
        })
        swatches[CortexTheme.Sakura.ordinal].performScrollTo().performClick()
        // Cx.purple holds the live accent, so picking Sakura must change it at once, without a
        // restart.
        assertEquals(CortexTheme.Sakura.accent, Cx.purple)
        tapText("Light")
        assertEquals(true, Cx.light)
        // A dark theme in light mode gets a light background under its dark text.
        assertTrue(Cx.black.luminance() > 0.5f)
        // The first Switch-role node must be the reduce-motion toggle, as the next assertion
        // requires.
        ui.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, androidx.compose.ui.semantics.Role.Switch))[0].performScrollTo().performClick()
        assertEquals(true, Motion.reduce)
        // What a new process reads back.
        forget(AppearanceStore::class.java, "instance")
        // Setting the live theme and motion flag to other values means the checks below show that
        // AppearanceStore.get applies the stored choices.
        Cx.applyTheme(CortexTheme.Cosmic, false); Motion.reduce = false
        val store = AppearanceStore.get(ctx())
        assertEquals(listOf(CortexTheme.Sakura, DisplayMode.Light, true), listOf(store.theme, store.mode, store.reduceMotion))
        assertEquals(listOf(CortexTheme.Sakura.accent, true, true), listOf(Cx.purple, Cx.light, Motion.reduce))
    }

    @Test fun pickingAnIconEnablesOnlyItsAlias() {
        profile()
        // Every icon choice shows "▶" in LauncherIcon order, so Ember's ordinal picks Ember.
        ui.onAllNodesWithText("▶")[LauncherIcon.Ember.ordinal].performScrollTo().performClick()
        // Every other alias must be explicitly disabled, not left at the default state 0.
        assertEquals(LauncherIcon.entries.map { if (it == LauncherIcon.Ember) ON else OFF }, LauncherIcon.entries.map(::alias))
        assertEquals(LauncherIcon.Ember, LauncherIcons.enabled(ctx()))
    }

    @Test @Config(shadows = [NoMidnightPm::class])
    fun anIconThatCannotBeEnabledLeavesTheOthersAlone() {
        // After Midnight is refused, select returns the icon that stays active, here Cosmic.
        assertEquals(LauncherIcon.Cosmic, LauncherIcons.select(ctx(), LauncherIcon.Midnight))
        assertEquals(listOf(0, 0, 0, 0, 0), LauncherIcon.entries.map(::alias))  // all as the manifest left them
        assertEquals(LauncherIcon.Cosmic, LauncherIcons.enabled(ctx()))
    }

    @Test fun historyListsWatchedEpisodesAndClearAllEmptiesIt() {
        // huCatalog fills in the background; noteWatched needs a real catalog entry.
        ui.waitUntil(15_000) { state.huCatalog.isNotEmpty() }
        val anime = state.huCatalog.first()
        state.noteWatched(anime, 3)
        profile()
        // A substring match, since the history line goes on after "EP 3 ·".
        ui.onNodeWithText("EP 3 ·", substring = true).assertExists()
        ui.onNodeWithText(anime.title).assertExists()
        tapText("Clear All")
        ui.onNodeWithText("Series you start will show up here", substring = true).assertExists()
        assertEquals(emptyList<HistoryEntry>(), settings.history())
    }

    @Test fun aFinishedDownloadIsListedWithItsSizeAndRemoved() {
        ui.waitUntil(15_000) { state.huCatalog.isNotEmpty() }
        val a = state.huCatalog.first()
        val url = "${Api.BASE}/stream/${a.id}/1/index.m3u8"
        // Records the episode in Downloads. The index entry written below supplies its state and
        // size.
        Downloads.download(ctx(), a, 1, StreamInfo(url, emptyList(), null, null), null)
        // The device's part: Media3 finished the download.
        val request = DownloadRequest.Builder(Downloads.contentId(a.id, 1), Uri.parse(url)).build()
        // 1_572_864 bytes is 1.5 × 1_048_576, which the list shows as "1.5 MB".
        val done = DownloadProgress().apply { bytesDownloaded = 1_572_864; percentDownloaded = 100f }
        (Downloads.manager(ctx()).downloadIndex as WritableDownloadIndex)
            .putDownload(Download(request, Download.STATE_COMPLETED, 0, 0, 1_572_864, 0, 0, done))
        profile()
        ui.onNodeWithText("EP 1 · Done · 1.5 MB").assertExists()
        tap("download-remove-${a.id}-1")
        ui.onNodeWithText("No downloaded episodes yet.").assertExists()
        // Removal also drops the stored meta for that episode.
        assertEquals(null, Downloads.meta(ctx(), a.id, 1))
        // Drains every intent the application has started, stopping at the first null; the last
        // one must be the remove action.
        val sent = generateSequence { shadowOf(ui.activity.application).nextStartedService }.map { it.action }.toList()
        assertEquals(DownloadService.ACTION_REMOVE_DOWNLOAD, sent.last())
    }

    @Test fun accountCardAndAboutLinks() {
        profile()
        tap("profile-sign-in")
        ui.onNodeWithText("Sign in to chat with your friends.").assertExists()
        // A cookie together with an account with a positive id makes the store signed in, so
        // Profile shows the account card.
        SocialStore(ctx()).apply { cookie = "sid=1"; account = SocialAccount(1, "hanna", "hanna@example.test") }
        profile()
        ui.onNodeWithText("@hanna").assertExists(); ui.onNodeWithText("hanna@example.test").assertExists()
        ui.onNodeWithTag("profile-sign-in").assertDoesNotExist()
        tap("about-whats-new")
        ui.waitForText("WHAT'S NEW")
        // Back closes What's New and returns to Profile.
        ui.runOnUiThread { ui.activity.onBackPressedDispatcher.onBackPressed() }
        // Each link opens a page titled with the second string; "←" closes it, and APPEARANCE
        // confirms Profile is back.
        for (link in listOf("FAQ" to "Frequently Asked Questions", "Privacy" to "Privacy Policy", "DMCA" to "DMCA & Copyright")) {
            tapText(link.first)
            ui.waitForText(link.second)
            ui.onNodeWithText("←").performClick()
            ui.waitForText("APPEARANCE")
        }
    }

    @Test fun displayModeDecidesLightness() {
        val store = AppearanceStore.get(ctx())
        store.chooseTheme(CortexTheme.Daylight)
        val seen = DisplayMode.entries.flatMap { mode ->
            store.chooseMode(mode)
            // Each mode is tried with the system dark and light, giving eight entries in
            // DisplayMode.entries order. Daylight in Theme mode stays light whatever the system
            // reports.
            listOf(true, false).map { dark -> store.updateSystemDark(dark); "$mode/$dark=${store.isLight}/${Cx.light}" }
        }
        assertEquals(listOf("Theme/true=true/true", "Theme/false=true/true", "System/true=false/false", "System/false=true/true",
            "Dark/true=false/false", "Dark/false=false/false", "Light/true=true/true", "Light/false=true/true"), seen)
        // Noir in Theme mode is dark, so Theme mode follows the theme's own lightness.
        store.chooseMode(DisplayMode.Theme); store.chooseTheme(CortexTheme.Noir)
        assertEquals(false, store.isLight)
    }
}
