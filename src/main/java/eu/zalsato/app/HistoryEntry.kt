/*
 * Immutable value record tying an anime episode to a Long stamp and two Int counters.
 */
package eu.zalsato.app

data class HistoryEntry(
    val animeId: Int,
    val title: String,
    val cover: String?,
    val episode: Int,
    val at: Long,
    val current: Int,
    val total: Int,
)
