package eu.zalsato.app

/**
 * Click handler for an anime tile in another home section: opens the captured anime.
 */
internal class HomeAnimeOpenClickB(private val onOpenAnime: (Anime) -> Unit, private val anime: Anime) :
    () -> Unit {
    /**
     * Behaves like HomeAnimeOpenClickA, handing the captured anime straight to onOpenAnime.
     */
    override fun invoke() = onOpenAnime(anime)
}
