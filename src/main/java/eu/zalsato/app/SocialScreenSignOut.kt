package eu.zalsato.app

import androidx.compose.runtime.MutableState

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
