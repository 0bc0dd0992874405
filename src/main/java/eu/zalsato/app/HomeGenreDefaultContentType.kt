package eu.zalsato.app

/**
 * Default content type of the genre chip row: null for any item.
 */
internal object HomeGenreDefaultContentType : (Any?) -> Nothing? {
    /**
     * One shared null type lets any chip be reused for another.
     */
    override fun invoke(item: Any?): Nothing? = null
}
