/*
 * Checks for a new release, stores the result in updatePhase as Available or UpToDate, and opens
 * the sheet only when a release exists.
 */
package eu.zalsato.app

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun checkForUpdates(
    context: Context,
    updatePhase: MutableState<UpdatePhase>,
    updateSheet: MutableState<Boolean>,
) {
    val release = Updates.check(context, true)
    updatePhase.value = if (release != null) {
        UpdatePhase.Available(release)
    } else {
        UpdatePhase.UpToDate
    }
    // When no release is found, the sheet keeps its current value.
    if (release != null) updateSheet.value = true
}
