package eu.zalsato.app.widget

/** A single row shown in the Episodes widget. */
data class WidgetRow(
    val animeId: Int,
    val episode: Int,
    val title: String,
    /** Epoch millis of the source event. */
    val timestamp: Long,
    /** Whether the row is marked as new. */
    val isNew: Boolean,
    /** Cover URL used to render the widget artwork; null = no artwork. */
    val cover: String? = null,
)
