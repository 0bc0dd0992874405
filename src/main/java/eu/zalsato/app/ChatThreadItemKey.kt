/*
 * Turns a per-message key function into an index-based one over items.
 */
package eu.zalsato.app

class ChatThreadItemKey(
    private val key: (SocialMessage) -> Any?,
    private val items: List<SocialMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
