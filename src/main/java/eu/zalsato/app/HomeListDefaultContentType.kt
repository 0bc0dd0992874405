package eu.zalsato.app

/**
 * Default content type of a home list row: null for any item.
 */
internal object HomeListDefaultContentType : (Any?) -> Nothing? {
    /**
     * One shared null type lets any tile of the row be reused for another.
     */
    override fun invoke(item: Any?): Nothing? = null
}
