/*
 * Runs the app's downloads as a foreground service with notification ID 1, rebuilding its progress
 * notification at Media3's default interval. The channel is created in onCreate, before Media3
 * asks for the first notification, and the download manager comes from Downloads.
 */
package eu.zalsato.app

import android.app.Notification
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.PlatformScheduler

// Foreground service that runs the app's Media3 downloads.
@OptIn(UnstableApi::class)
class CortexDownloadService :
    DownloadService(
        1,
        DownloadService.DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL
    ) {
    companion object { const val CHANNEL_ID = "cortex-downloads" }

    override fun onCreate() {
        super.onCreate()
        Downloads.ensureChannel(this)
    }

    override fun getDownloadManager() = Downloads.manager(this)

    /**
     * 4700 is the JobScheduler job ID that PlatformScheduler uses to restart the service once
     * download requirements are met.
     */
    override fun getScheduler() = PlatformScheduler(this, 4700)

    override fun getForegroundNotification(downloads: MutableList<Download>, notMetRequirements: Int): Notification =
        DownloadNotificationHelper(this, CHANNEL_ID).buildProgressNotification(
            this, android.R.drawable.stat_sys_download, null, null, downloads, notMetRequirements
        )
}
