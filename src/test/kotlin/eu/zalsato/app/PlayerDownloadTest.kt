/*
 * Runs one download through its whole course: request episode 1 of the first Home tile from the
 * player, start the download service, wait for completion, replay the episode with the server
 * failing, then remove it. Robolectric only records started services and does not run them. The
 * test therefore builds CortexDownloadService from the application's last started intent and
 * drives it itself, as start id 1 for the download and start id 2 for the removal. Between phases
 * it reads the outcome straight from Downloads: its saved list, its completion check and its
 * lookup of a single download.
 */
package eu.zalsato.app

import android.content.ComponentName
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.media3.exoplayer.offline.Download
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.StubServer

/** Its own JVM: Downloads keeps one cache and one download manager per process. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerDownloadTest : PlayerRun() {
    @Test
    fun downloadCompletesPlaysOfflineAndIsRemoved() {
        // The device's part: a validated network, which Media3's NETWORK requirement waits for.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        openTile()
        play(1)
        compose.onNodeWithTag("player-download").performClick()
        // Android starts the service from the intent Downloads.download sent.
        val service = Robolectric.buildService(CortexDownloadService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // A recorded foreground notification after the first start command shows that the service
        // went into the foreground.
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        val declared = app.packageManager.getServiceInfo(ComponentName(app, CortexDownloadService::class.java), 0)
        // The manifest entry must be unexported and declare the data-sync foreground type;
        // comparing pairs reports both values if either is wrong.
        assertEquals(false to ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, declared.exported to declared.foregroundServiceType)
        // 101 is the id of the series that openTile opens. playUntil advances both clocks, so the
        // download's background work moves on.
        playUntil { Downloads.isComplete(app, 101, 1) }
        assertEquals(listOf(Triple(101, 1, Download.STATE_COMPLETED)), Downloads.saved(app).map { (m, s) -> Triple(m.animeId, m.episode, s) })

        // Without a server the episode plays from the cache, with the stored subtitles.
        StubServer.failing = true
        compose.onNodeWithTag("player-back").performClick()
        play(1)
        assertTrue(compose.hasText("OFFLINE"))
        playUntil { compose.hasText("Skyward Lanterns — 1. rész") }
        assertFalse(shows("player-error"))

        Downloads.remove(app, 101, 1)
        // Downloads.remove leaves an intent in the started-service queue; the removal happens only
        // once that intent reaches the running service as start id 2.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        // The removal counts as finished when Downloads.download no longer returns an entry for
        // the episode.
        playUntil { Downloads.download(app, 101, 1) == null }
        assertTrue(Downloads.saved(app).isEmpty())
    }
}
