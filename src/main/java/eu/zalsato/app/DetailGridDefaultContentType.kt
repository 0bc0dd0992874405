package eu.zalsato.app

/**
 * Default content type of the episode grid: null for any item.
 */
internal object DetailGridDefaultContentType : (Any?) -> Nothing? {
    /**
     * One shared null type lets any episode tile be reused for another.
     */
    override fun invoke(item: Any?): Nothing? = null
}
