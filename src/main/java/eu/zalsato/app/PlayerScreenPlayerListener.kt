/*
 * Bridges ExoPlayer callbacks into Compose state: each private property reads or writes one
 * MutableState passed in, so whatever composable holds those states recomposes when playback ends
 * or play/pause toggles. When an episode ends it is counted, a resume position of zero is passed
 * to Settings, and then either the watch guard prompt or the auto-next countdown is started, never
 * both.
 */
package eu.zalsato.app

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

internal class PlayerScreenPlayerListener(
    private val settings: Settings,
    private val anime: Anime,
    private val episodesFinishedState: MutableState<Int>,
    private val episodeState: MutableState<Int>,
    private val askGuardState: MutableState<Boolean>,
    private val guardSecondsState: MutableState<Int>,
    private val nextCountdownState: MutableState<Int>,
    private val playingState: MutableState<Boolean>
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) {
            episodesFinished = episodesFinished + 1
            settings.saveResume(anime.id, episode, 0L)
            // The guard is checked first. With guardEpisodes at 4, the fourth finished episode
            // sets askGuard and a 30-second timer, and auto-next is skipped even if it is enabled.
            if (settings.guardEnabled && episodesFinished >= settings.guardEpisodes) {
                askGuard = true
                guardSeconds = 30
            } else if (settings.autoNext && episode < maxEpisodes(anime)) {
                // Only the starting value of 8 is set here; nothing in this listener counts it
                // down.
                nextCountdown = 8
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing = isPlaying
    }

    private var episodesFinished: Int
        get() = episodesFinishedState.value
        set(value) {
            episodesFinishedState.value = value
        }

    private var episode: Int
        get() = episodeState.value
        set(value) {
            episodeState.value = value
        }

    private var askGuard: Boolean
        get() = askGuardState.value
        set(value) {
            askGuardState.value = value
        }

    private var guardSeconds: Int
        get() = guardSecondsState.value
        set(value) {
            guardSecondsState.value = value
        }

    private var nextCountdown: Int
        get() = nextCountdownState.value
        set(value) {
            nextCountdownState.value = value
        }

    private var playing: Boolean
        get() = playingState.value
        set(value) {
            playingState.value = value
        }
}
