package eu.zalsato.app

/**
 * Maps a genre row index to the content type of the genre at that index.
 */
internal class HomeGenreContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * Chips with equal content types can reuse each other's composition.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
