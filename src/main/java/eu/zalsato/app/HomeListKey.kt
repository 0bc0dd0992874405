package eu.zalsato.app

/**
 * Maps a home list row index to the key of the item at that index.
 */
internal class HomeListKey(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * Index must be within items; an out-of-range index throws on list access.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
