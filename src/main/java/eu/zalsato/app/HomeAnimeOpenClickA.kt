package eu.zalsato.app

/**
 * Click handler for an anime tile: opens the captured anime.
 */
internal class HomeAnimeOpenClickA(private val onOpenAnime: (Anime) -> Unit, private val anime: Anime) :
    () -> Unit {
    /**
     * Opens the anime captured at construction, not one looked up at click time.
     */
    override fun invoke() = onOpenAnime(anime)
}
