package eu.zalsato.app

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

/**
 * Bridges ExoPlayer events into Compose state holders, so the screen recomposes when playback ends
 * or pauses. The private properties below only forward to those holders.
 */
internal class PlayerScreenPlayerListener(
    private val settings: Settings,
    private val anime: Anime,
    private val episodesFinishedDelegate: MutableState<Int>,
    private val episodeDelegate: MutableState<Int>,
    private val askGuardDelegate: MutableState<Boolean>,
    private val guardSecondsDelegate: MutableState<Int>,
    private val nextCountdownDelegate: MutableState<Int>,
    private val playingDelegate: MutableState<Boolean>
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) {
            episodesFinished = episodesFinished + 1
            settings.saveResume(anime.id, episode, 0L)
            // The watch guard takes precedence. Once the finished count reaches the clamped
            // threshold (2..8), no auto-next countdown is started.
            if (settings.guardEnabled && episodesFinished >= settings.guardEpisodes) {
                askGuard = true
                guardSeconds = 30
            } else if (settings.autoNext && episode < maxEpisodes(anime)) {
                // Auto-next only arms when a later episode exists.
                nextCountdown = 8
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing = isPlaying
    }

    private var episodesFinished: Int
        get() = episodesFinishedDelegate.value
        set(value) {
            episodesFinishedDelegate.value = value
        }

    private var episode: Int
        get() = episodeDelegate.value
        set(value) {
            episodeDelegate.value = value
        }

    private var askGuard: Boolean
        get() = askGuardDelegate.value
        set(value) {
            askGuardDelegate.value = value
        }

    private var guardSeconds: Int
        get() = guardSecondsDelegate.value
        set(value) {
            guardSecondsDelegate.value = value
        }

    private var nextCountdown: Int
        get() = nextCountdownDelegate.value
        set(value) {
            nextCountdownDelegate.value = value
        }

    private var playing: Boolean
        get() = playingDelegate.value
        set(value) {
            playingDelegate.value = value
        }
}
