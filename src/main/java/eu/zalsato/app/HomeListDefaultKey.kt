package eu.zalsato.app

/**
 * Default key of a home list row: no key for any item.
 */
internal object HomeListDefaultKey : (Any?) -> Nothing? {
    /**
     * With no key, the row keys each item by its position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
