/*
 * Renders the update sheet in a rounded panel and maps its callbacks onto updatePhase and
 * updateSheet. Download runs in the given coroutine scope and moves the phase through Downloading
 * to Ready or Failed. Install reads the file from the Ready phase. Skip and dismiss close the
 * sheet.
 */
package eu.zalsato.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The bottom-sheet panel for an update: the [UpdateSheet] content
 * wired to `Updates` (download / install / skip) under the panel
 * background.
 */
@Composable
fun UpdateSheetContent(
    release: AndroidRelease,
    scope: CoroutineScope,
    context: Context,
    updatePhase: MutableState<UpdatePhase>,
    updateSheet: MutableState<Boolean>,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Cx.panel, RoundedCornerShape(24.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Reading the state inside the Box content makes the sheet recompose whenever the phase
        // changes.
        val phase = updatePhase.value
        UpdateSheet(
            release = release,
            phase = phase,
            onDownload = {
                scope.launch {
                    // Sets zero progress before the first report, so the sheet shows Downloading
                    // at once.
                    updatePhase.value = UpdatePhase.Downloading(release, 0, 0L)
                    // Each progress report replaces the phase with a new Downloading holding the
                    // percent and bytes. The returned Result then sets Ready with the file, or
                    // Failed with a message that falls back to fixed text when the error has none.
                    Updates.download(context, release) { percent, bytes ->
                        updatePhase.value = UpdatePhase.Downloading(release, percent, bytes)
                    }
                        .onSuccess { file ->
                            updatePhase.value = UpdatePhase.Ready(release, file)
                        }
                        .onFailure { error ->
                            updatePhase.value = UpdatePhase.Failed(
                                "A letöltés nem sikerült: ${error.message ?: "ismeretlen hiba"}",
                                release,
                            )
                        }
                }
            },
            onInstall = {
                (updatePhase.value as? UpdatePhase.Ready)?.file?.let { file ->
                    if (!Updates.install(context, file)) {
                        // Installing didn't start: fall back to the download manager.
                        Updates.downloadViaManager(context, release)
                        // The sheet closes only on this fallback path. If the install starts, or
                        // the phase isn't Ready, no state changes.
                        updateSheet.value = false
                    }
                }
            },
            onDismiss = { updateSheet.value = false },
            onSkip = {
                Updates.skip(context, release.versionCode)
                updateSheet.value = false
                updatePhase.value = UpdatePhase.Idle
            },
        )
    }
}
