package eu.zalsato.app

/**
 * Default key of the genre chip row: no key for any item.
 */
internal object HomeGenreDefaultKey : (Any?) -> Nothing? {
    /**
     * A null key leaves the row to key each chip by its position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
