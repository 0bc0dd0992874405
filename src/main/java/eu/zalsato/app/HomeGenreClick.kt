package eu.zalsato.app

/**
 * Click handler for a genre chip: searches for the captured genre.
 */
internal class HomeGenreClick(private val onSearchGenre: (String) -> Unit, private val genre: String) :
    () -> Unit {
    /**
     * Hands the captured genre to onSearchGenre each time the chip is clicked.
     */
    override fun invoke() = onSearchGenre(genre)
}
