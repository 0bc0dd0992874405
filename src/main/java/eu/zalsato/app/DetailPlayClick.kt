package eu.zalsato.app

/**
 * Click handler for an episode tile: plays the captured episode number.
 */
internal class DetailPlayClick(private val onPlay: (Int) -> Unit, private val number: Int) :
    () -> Unit {
    override fun invoke() {
        // Passes the number captured at construction, not a value read at click time.
        onPlay(number)
    }
}
