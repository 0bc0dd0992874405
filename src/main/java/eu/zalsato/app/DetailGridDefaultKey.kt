package eu.zalsato.app

/**
 * Default key of the episode grid: no key for any item.
 */
internal object DetailGridDefaultKey : (Any?) -> Nothing? {
    /**
     * A null key leaves the grid to key each item by its position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
