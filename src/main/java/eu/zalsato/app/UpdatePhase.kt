/*
 * Closed set of in-app update states; the release-bearing ones carry the AndroidRelease, plus
 * download progress, the finished file or a failure message.
 */
package eu.zalsato.app

import java.io.File

/** State of the in-app update. */
sealed interface UpdatePhase {
    data object Idle : UpdatePhase
    data object Checking : UpdatePhase
    data object UpToDate : UpdatePhase
    data class Available(val release: AndroidRelease) : UpdatePhase
    data class Downloading(val release: AndroidRelease, val percent: Int, val bytes: Long) : UpdatePhase
    data class Ready(val release: AndroidRelease, val file: File) : UpdatePhase
    data class Failed(val message: String, val release: AndroidRelease) : UpdatePhase
}
