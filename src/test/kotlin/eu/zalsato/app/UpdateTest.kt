/*
 * Checks the update flow in three places: the banner and sheet in the running activity, the
 * sheet's buttons from download through install, and Updates.check, download and skip called
 * directly. Tests build on QuietStart with build 52. They flip StubServer's switches so the feed
 * reports an older release, a wrong checksum or an outage. The helpers ui, profile, restart, tap
 * and ctx come from QuietStart.
 */
package eu.zalsato.app

import android.app.DownloadManager
import android.content.Intent
import android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class UpdateTest : QuietStart(build = 52) {

    /** The sheet's first button: Download update / Install / Allow installs. */
    private fun sheetButton() = ui.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and hasAnyAncestor(isDialog()))[0]
    private fun sheetOpensByItself() = ui.waitForText("Download update")
    private fun checkInProfile() { profile(); tap("check-updates") }
    /**
     * Passes only if the text fails to appear within 1.5 s; runCatching turns waitUntil's timeout
     * into a failure result.
     */
    private fun stays(text: String) = assertFalse(runCatching { ui.waitForText(text, timeoutMs = 1_500) }.isSuccess)

    @Test fun aNewerBuildShowsTheBannerAndOpensTheSheetOnce() {
        ui.waitForText("Update available · 5.2")
        sheetOpensByItself()
        ui.onNodeWithText("Later").performClick()
        // After Later and a restart the banner returns, but the sheet must not open by itself,
        // even with the main clock 2 s ahead; only a tap on the banner reopens it.
        restart()
        ui.waitForText("Update available · 5.2")
        ui.mainClock.advanceTimeBy(2_000)
        assertFalse(ui.hasText("Download update"))
        ui.onNodeWithText("Update available", substring = true).performClick()
        sheetOpensByItself()
    }

    @Test fun downloadEndsInReadyAndInstallHandsTheFileToTheInstaller() {
        sheetOpensByItself()
        sheetButton().performClick()
        ui.waitForText("Downloaded and verified")
        val app = shadowOf(ui.activity.application)
        // No install permission yet: the unknown-sources settings for this app.
        sheetButton().assertTextEquals("Install").performClick()
        app.nextStartedActivity.let { assertEquals(ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:eu.zalsato.app", it.action to it.dataString) }
        // Until the permission is granted, the sheet's button reads Allow installs.
        ui.waitForText("Allow installs")
        shadowOf(ui.activity.packageManager).setCanRequestPackageInstalls(true)
        sheetButton().performClick()
        // Once permission is granted, the APK goes to the installer as a content Uri with the APK
        // MIME type and a read grant.
        val install = app.nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "content://eu.zalsato.app.updates/updates_cache/cortexanime-52.apk", "application/vnd.android.package-archive"),
            listOf(install.action, install.dataString, install.type))
        assertNotEquals(0, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertEquals(200 * 1024 + 52L, java.io.File(ui.activity.cacheDir, "updates/cortexanime-52.apk").length())
        // Nothing takes the file: the system DownloadManager fetches the build and the sheet closes.
        app.checkActivities(true)
        sheetButton().performClick()
        ui.waitUntil(5_000) { !ui.hasText("Downloaded and verified") }
        val dm = shadowOf(ui.activity.getSystemService(DownloadManager::class.java))
        // One DownloadManager request is enqueued.
        assertEquals(1, dm.requestCount)
    }

    @Test fun aTapWhileDownloadingStartsNoSecondDownload() {
        val release = runBlocking { Updates.check(ctx())!! }
        var downloads = 0
        // The sheet is shown on its own in the Downloading phase, with a callback that counts
        // download requests.
        ui.runOnUiThread { ui.activity.setContent { UpdateSheet(release, UpdatePhase.Downloading(release, 40, 1_000L), { downloads++ }, {}, {}, {}) } }
        ui.onNodeWithText("Downloading…").performClick()
        assertEquals(0, downloads)
    }

    @Test fun aMismatchedChecksumEndsInFailed() {
        sheetOpensByItself()
        ui.onNodeWithText("Later").performClick()
        StubServer.releaseBadSha = true
        checkInProfile()
        sheetOpensByItself()
        sheetButton().performClick()
        // After the checksum failure the button offers a fresh download, and the cached APK is
        // deleted.
        ui.waitForText("SHA-256 mismatch: the file does not match the published checksum.")
        sheetButton().assertTextEquals("Download update")
        assertFalse(java.io.File(ui.activity.cacheDir, "updates/cortexanime-52.apk").exists())
    }

    @Test fun skipQuietsLaterStartsWhileTheManualCheckStillFindsIt() {
        sheetOpensByItself()
        ui.onNodeWithText("Skip 5.2").performClick()
        ui.waitUntil(5_000) { !ui.hasText("Update available") }
        restart()
        // Skip hides the release on later starts, but a manual check from the profile still
        // reopens the sheet.
        stays("Update available")
        checkInProfile()
        sheetOpensByItself()
        ui.onNodeWithText("Update available", substring = true).assertExists()
    }

    @Test fun noNewerBuildAnswersUpToDate() {
        sheetOpensByItself()
        ui.onNodeWithText("Later").performClick()
        // A feed release code of 51 makes the manual check drop the banner and report up to date
        // with a toast.
        StubServer.releaseVersionCode = 51
        checkInProfile()
        ui.waitUntil(5_000) { !ui.hasText("Update available") && ShadowToast.getTextOfLatestToast() != null }
        assertEquals("CortexAnime is up to date.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun checkAndDownloadRules() = runBlocking {
        val release = Updates.check(ctx())!!
        val percents = mutableListOf<Int>()
        val file = Updates.download(ctx(), release) { p, _ -> percents += p }.getOrThrow()
        assertEquals(release.size, file.length())
        // Progress percents must rise without repeats and end at 100.
        assertEquals(percents.sorted().distinct(), percents)
        assertEquals(100, percents.last())
        // A size one byte larger than the file served fails with Size mismatch and removes the
        // file the first download left.
        val short = Updates.download(ctx(), release.copy(size = release.size + 1)) { _, _ -> }
        assertTrue(short.exceptionOrNull()!!.message!!.startsWith("Size mismatch"))
        assertFalse(file.exists())
        // A descriptor that gives no size is checked by its SHA-256 alone.
        assertEquals(release.size, Updates.download(ctx(), release.copy(size = 0)) { _, _ -> }.getOrThrow().length())
        // Skipping 52 makes the plain check answer null, while force = true still finds the
        // release; with the server failing, even a forced check gives null.
        Updates.skip(ctx(), 52)
        assertNull(Updates.check(ctx()))
        assertNotNull(Updates.check(ctx(), force = true))
        StubServer.failing = true
        assertNull(Updates.check(ctx(), force = true))
    }
}
