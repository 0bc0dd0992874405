/*
 * Renders the add-friend card inside a lazy list item. When the card submits a name, it launches a
 * coroutine in the given scope that sends the request and then reloads the threads, friends and
 * requests state.
 */
package eu.zalsato.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SocialScreenAddFriendItem(
    private val scope: CoroutineScope,
    private val store: SocialStore,
    private val loading: MutableState<Boolean>,
    private val threads: MutableState<List<SocialThread>>,
    private val friends: MutableState<List<SocialFriend>>,
    private val requests: MutableState<List<SocialRequest>>,
    private val error: MutableState<String?>,
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        AddFriendCard { name ->
            scope.launch {
                try {
                    // A missing cookie skips the request silently, but the lists are still
                    // reloaded.
                    store.cookie?.let { SocialApi.addFriend(it, name) }
                    reloadSocialScreen(store, loading, threads, friends, requests, error)
                } catch (err: Exception) {
                    error.value = err.message
                }
            }
        }
    }
}
