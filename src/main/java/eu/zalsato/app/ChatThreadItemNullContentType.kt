package eu.zalsato.app

// Gives no content type for any item.
object ChatThreadItemNullContentType : (Any) -> Any? {
    /**
     * Ignores the item, so every item gets a null content type.
     */
    override fun invoke(item: Any): Any? = null
}
