package eu.zalsato.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Content of one item in the genre chip row: a chip that searches for its genre.
 */
internal class HomeGenreItem(private val items: List<Any?>, private val onSearchGenre: (String) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Every item must be a String; other elements fail this cast.
        val genre = items[i] as String
        // A new handler is built only when onSearchGenre or genre changes.
        val handleGenreClick = remember(onSearchGenre, genre) { HomeGenreClick(onSearchGenre, genre) }
        GenreChip(genre, onClick = handleGenreClick)
    }
}
