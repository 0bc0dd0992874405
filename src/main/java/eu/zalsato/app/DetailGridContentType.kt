package eu.zalsato.app

/**
 * Maps a grid index to the content type of the item at that index.
 */
internal class DetailGridContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * Equal content types let the grid reuse one item's composition for another.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
