package eu.zalsato.app

/**
 * Maps a home list row index to the content type of the item at that index.
 */
internal class HomeListContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * Matching content types let the row reuse compositions between items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
