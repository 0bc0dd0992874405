package eu.zalsato.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

@Composable
fun SearchScreen(state: AppState, onAnime: (Anime) -> Unit, seedQuery: String?, onSeedConsumed: () -> Unit) {
    var query by remember { mutableStateOf(seedQuery.orEmpty()) }
    var results by remember { mutableStateOf<List<Anime>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // The trimmed query whose results or error are on screen; null before any search finished.
    var shown by remember { mutableStateOf<String?>(null) }
    var attempt by remember { mutableIntStateOf(0) }
    val focus = LocalFocusManager.current

    // A seed (a genre tapped on Home) fills the field, which starts its search below; it is then
    // consumed so it does not fill the field again.
    LaunchedEffect(seedQuery) {
        val seed = seedQuery ?: return@LaunchedEffect
        query = seed
        onSeedConsumed()
    }

    LaunchedEffect(query, attempt) {
        val q = query.trim()
        // A blank query shows nothing and sends nothing.
        if (q.isEmpty()) {
            results = emptyList(); error = null; shown = null
            return@LaunchedEffect
        }
        // Typing restarts this effect, so only a query left alone for 300 ms is sent.
        delay(300)
        try {
            results = Api.search(q).distinctBy { it.id }
            error = null
        } catch (e: ApiException) {
            results = emptyList(); error = e.message ?: "Search failed."
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A malformed answer fails the search like a server error, not the app.
            results = emptyList(); error = e.message ?: "Search failed."
        }
        shown = q
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Spacer(Modifier.height(14.dp))
        Text("Search", fontSize = 24.sp, fontWeight = FontWeight.Black, color = Cx.text)
        Spacer(Modifier.height(12.dp))
        TextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().testTag("search-field"),
            placeholder = { Text("Title or genre", fontSize = 14.sp) },
            leadingIcon = { Icon(Icons.Filled.Search, null) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { focus.clearFocus() }),
            shape = RoundedCornerShape(18.dp),
            colors = TextFieldDefaults.colors(
                focusedTextColor = Cx.text,
                unfocusedTextColor = Cx.text,
                focusedContainerColor = Cx.panel,
                unfocusedContainerColor = Cx.panel,
                cursorColor = Cx.purple,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                focusedLeadingIconColor = Cx.purple,
                unfocusedLeadingIconColor = Cx.textFaint,
                focusedPlaceholderColor = Cx.textFaint,
                unfocusedPlaceholderColor = Cx.textFaint,
            ),
        )
        Spacer(Modifier.height(14.dp))
        val q = query.trim()
        val failure = error
        when {
            q.isEmpty() -> Unit
            failure != null && shown == q -> ErrorCard(failure) { attempt++ }
            // Earlier results stay on screen while a changed query is still on its way.
            results.isNotEmpty() -> LazyVerticalGrid(
                GridCells.Adaptive(112.dp),
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                items(results, key = { it.id }) { anime ->
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                        AnimeTile(anime, { onAnime(state.animeById(anime.id) ?: anime) }, 104)
                    }
                }
            }
            shown == q -> EmptyState("No matches", "Nothing found for \"$q\". Try another title or genre.")
            else -> LoadingBlock(160)
        }
    }
}
