/*
 * Disposes a Compose effect by clearing the keep-screen-on window flag and view setting, then
 * releasing the ExoPlayer.
 */
package eu.zalsato.app

import android.app.Activity
import android.view.View
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class OnDisposePlayerCleanup(
    private val activity: Activity?,
    private val view: View,
    private val player: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        view.keepScreenOn = false
        // The release comes last, and the player must not be used after it.
        player.release()
    }
}
