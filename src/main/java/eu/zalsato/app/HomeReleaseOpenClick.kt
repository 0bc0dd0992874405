package eu.zalsato.app

/**
 * Click handler for a release tile: opens the release's anime if it is known.
 */
internal class HomeReleaseOpenClick(
    private val state: AppState,
    private val release: Release,
    private val onOpenAnime: (Anime) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The anime is looked up at click time; an unknown animeId makes the click do nothing.
        state.animeById(release.animeId)?.let(onOpenAnime)
    }
}
