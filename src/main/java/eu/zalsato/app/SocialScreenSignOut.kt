package eu.zalsato.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Tell the backend, then wipe the local session and drop the data. */
private suspend fun socialScreenSignOut(
    store: SocialStore,
    signedIn: MutableState<Boolean>,
    threads: MutableState<List<SocialThread>>,
    friends: MutableState<List<SocialFriend>>,
) {
    // Runs before store.clear() so the cookie is still readable; no logout is sent without one.
    store.cookie?.let { SocialApi.logout(it) }
    store.clear()
    signedIn.value = false
    threads.value = emptyList()
    friends.value = emptyList()
}

/** The header's sign-out job, launched in the screen's scope: signs out through socialScreenSignOut. */
internal class SocialScreenHeaderClickJob(
    private val store: SocialStore,
    private val signedIn: MutableState<Boolean>,
    private val threads: MutableState<List<SocialThread>>,
    private val friends: MutableState<List<SocialFriend>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = socialScreenSignOut(store, signedIn, threads, friends)
}
