/*
 * Parses WebVTT text into timed Cue objects and gives the cue text showing at a playback position.
 * parse unifies line endings, splits blocks on blank lines, drops non-text blocks and sorts cues
 * by start; textAt relies on that order to stop scanning early.
 */
package eu.zalsato.app

object WebVtt {
    fun parse(raw: String): List<Cue> {
        val normalized = raw
            .replace("\uFEFF", "")
            .replace("\r\n", "\n")
            .replace('\r', '\n')
        return normalized
            .split("\n\n")
            .mapNotNull { block ->
                val lines = block.lines().filter { it.isNotBlank() }
                if (lines.isEmpty() || lines.first().startsWith("NOTE") || lines.first().startsWith("STYLE") || lines.first().startsWith("REGION")) return@mapNotNull null
                val arrowIndex = lines.indexOfFirst { it.contains("-->") }
                // Drops blocks with no timing line, such as the WEBVTT header.
                if (arrowIndex < 0) return@mapNotNull null
                val timing = lines[arrowIndex].split("-->")
                if (timing.size != 2) return@mapNotNull null
                val start = timing[0].trim().substringBefore(' ').seconds() ?: return@mapNotNull null
                // Cue settings after the end time are cut off, so "00:04.000 align:start" yields
                // "00:04.000".
                val end = timing[1].trim().substringBefore(' ').split(' ').firstOrNull()?.seconds() ?: return@mapNotNull null
                if (end <= start) return@mapNotNull null
                val text = lines
                    .drop(arrowIndex + 1)
                    .joinToString(" ")
                    .replace(Regex("<[^>]+>"), "")
                    .replace("&lt;", "<")
                    .replace("&gt;", ">")
                    .replace("&quot;", "\"")
                    .replace("&#39;", "'")
                    .replace("&nbsp;", " ")
                    .replace("&amp;", "&")
                    .replace(Regex("\\s+"), " ")
                    .trim()
                // A bare image timestamp, sprite coordinate or storyboard asset is not subtitle content.
                if (
                    text.isEmpty() ||
                    (
                        Regex("""#xywh=|(?:thumbnails?|sprites?)/|^\S+\.(?:webp|jpe?g|png|avif)(?:[?#].*)?$""", RegexOption.IGNORE_CASE).containsMatchIn(text)
                    ) ||
                    text.length > 220
                ) return@mapNotNull null
                // Seconds become milliseconds, for example 4.5 becomes 4500.
                Cue((start * 1000).toLong(), (end * 1000).toLong(), text)
            }
            .sortedBy { it.startMs }
    }

    fun textAt(cues: List<Cue>, positionMs: Long, offsetMs: Long): String {
        val time = positionMs - offsetMs
        // A positive offset delays subtitles: position 1000 with offset 1500 gives -500, so
        // nothing shows.
        if (time < 0) return ""
        return buildString {
            // Cues are sorted by start, so nothing after a later-starting cue can be active.
            for (cue in cues) {
                if (cue.startMs > time) break
                // The end is exclusive, and overlapping active cues are joined with newlines.
                if (cue.endMs > time) {
                    if (isNotEmpty()) append('\n')
                    append(cue.text)
                }
            }
        }
    }

    /**
     * Accepts mm:ss or hh:mm:ss with a dot or comma fraction, so "01:02:03,5" gives 3600 + 120 +
     * 3.5 = 3723.5; any non-numeric part makes the whole function return null.
     */
    private fun String.seconds(): Double? {
        val parts = replace(',', '.').trim().split(':')
        if (parts.size !in 2..3) return null
        return parts
            .map { it.toDoubleOrNull() ?: return null }
            .let { values ->
                if (values.size == 2) values[0] * 60 + values[1]
                else values[0] * 3600 + values[1] * 60 + values[2]
            }
    }
}
