/*
 * Holds the Compose-observable home lists, Hungarian catalog, release feed and watch history,
 * which screens read and recompose on. Each refresh launches a coroutine in viewModelScope that
 * calls Api and replaces its list on success. On failure it sets an error message only while that
 * list is still empty. History is reloaded from Settings after every write, so the state mirrors
 * what was stored.
 */
package eu.zalsato.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * App-wide state shared across screens: the home catalog, the release
 * feed, and local history. The refresh calls never surface an error when
 * already-loaded data exists.
 */
class AppState(app: Application) : AndroidViewModel(app) {
    /**
     * Must be declared before history, because property initializers run top to bottom and history
     * reads from settings at construction.
     */
    val settings = Settings(app)
    /**
     * The getter is renamed for the JVM because its default name, getApplication, would clash with
     * the inherited AndroidViewModel method.
     */
    val application: Application @JvmName("app") get() = getApplication()

    var trending by mutableStateOf<List<Anime>>(emptyList())
    var seasonal by mutableStateOf<List<Anime>>(emptyList())
    var huCatalog by mutableStateOf<List<Anime>>(emptyList())
    var releases by mutableStateOf<List<Release>>(emptyList())
    var history by mutableStateOf(settings.history())

    /**
     * Only refreshHome sets this flag; the catalog and release refreshes never touch it.
     */
    var loading by mutableStateOf(false)
    var homeError by mutableStateOf<String?>(null)
    var catalogError by mutableStateOf<String?>(null)
    var releasesError by mutableStateOf<String?>(null)

    /** Shown until dismissed; the seen flag is persisted in preferences. */
    var showsWhatsNew by mutableStateOf(
        !app.getSharedPreferences("cortex-anime", Application.MODE_PRIVATE).getBoolean("whatsNew.seen.510", false),
    )

    /**
     * The preference key written here must match the one read when showsWhatsNew is initialized,
     * or the notice reappears on the next launch.
     */
    fun dismissWhatsNew() {
        showsWhatsNew = false
        getApplication<Application>()
            .getSharedPreferences("cortex-anime", Application.MODE_PRIVATE)
            .edit().putBoolean("whatsNew.seen.510", true).apply()
    }

    fun refreshHome() {
        viewModelScope.launch {
            loading = true
            try {
                // The destructured locals shadow the properties, which is why the next two
                // assignments need this@AppState.
                val (trending, seasonal) = Api.homeLive()
                this@AppState.trending = trending
                this@AppState.seasonal = seasonal
                homeError = null
            } catch (e: Exception) {
                // The try-block locals are out of scope here, so trending is the property, and a
                // previously loaded list suppresses the error.
                if (trending.isEmpty()) homeError = e.message ?: "Could not load the home catalog."
            } finally {
                loading = false
            }
        }
    }

    fun refreshCatalog() {
        viewModelScope.launch {
            try {
                val list = Api.huCatalog()
                // An empty result leaves both the old catalog and any old error in place.
                if (list.isNotEmpty()) { huCatalog = list; catalogError = null }
            } catch (e: Exception) {
                if (huCatalog.isEmpty()) catalogError = e.message ?: "Could not load the Hungarian catalog."
            }
        }
    }

    fun refreshReleases(force: Boolean = false) {
        viewModelScope.launch {
            try {
                val fetched = Api.releases()
                if (fetched.isEmpty()) return@launch
                // Look up a cover for each release's series.
                val covers = Api.coversFor(fetched.map { it.animeId })
                // A release whose animeId has no entry in covers gets a null cover.
                releases = fetched.map { it.copy(cover = covers[it.animeId]) }
                releasesError = null
            } catch (e: Exception) {
                if (releases.isEmpty()) releasesError = e.message ?: "Could not load the release feed."
            }
        }
    }

    fun clearHistory() {
        settings.clearHistory()
        history = settings.history()
    }

    @Throws(JSONException::class)
    fun noteWatched(anime: Anime, episode: Int) {
        settings.recordHistory(anime, episode)
        // If recordHistory throws, the exception propagates and history keeps its previous value.
        history = settings.history()
    }

    /**
     * Resolve an anime by id from anywhere we have it loaded: the catalog,
     * home lists, or a release row.
     */
    fun animeById(id: Int): Anime? =
        huCatalog.firstOrNull { it.id == id }
            ?: trending.firstOrNull { it.id == id }
            ?: seasonal.firstOrNull { it.id == id }
            ?: releases.firstOrNull { it.animeId == id }?.let {
                // Built fresh on each call from the release row, with only the id, title and cover
                // filled and every other field empty, zero or null.
                Anime(id, it.cleanTitle, it.cover, null, "", 0, 0, null, null, null, null, emptyList(), true)
            }
}
