/*
 * Adapts a per-message content-type function to an index-based one by looking up items[index].
 */
package eu.zalsato.app

class ChatThreadItemContentType(
    private val contentType: (SocialMessage) -> Any?,
    private val items: List<SocialMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
