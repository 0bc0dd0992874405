package eu.zalsato.app

/** The stream plus skip windows and subtitle tracks. */
data class StreamInfo(
    val streamUrl: String,
    val tracks: List<SubtitleTrack>,
    val intro: SkipSegment?,
    val outro: SkipSegment?,
)
