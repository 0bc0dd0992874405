/*
 * Maps a lazy-list index to its thread's key using the given selector.
 */
package eu.zalsato.app

internal class ThreadItemKey(
    private val key: (SocialThread) -> Any,
    private val threads: List<SocialThread>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any =
        key(threads[index])
}
