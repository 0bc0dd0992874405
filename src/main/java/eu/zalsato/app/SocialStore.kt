/*
 * Splits the account across userId, username and email keys and rebuilds it on each read, with the
 * cookie under its own key. Writes use apply, so they land in memory at once and reach disk
 * asynchronously. signedIn needs both values, and clear removes all four keys.
 */
package eu.zalsato.app

import android.content.Context

/** Persists the social session cookie and account on the device. */
class SocialStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("cortex-social", Context.MODE_PRIVATE)

    var cookie: String?
        get() = prefs.getString("cookie", null)
        set(value) = prefs.edit().putString("cookie", value).apply()

    var account: SocialAccount?
        get() {
            val id = prefs.getInt("userId", 0)
            val name = prefs.getString("username", null) ?: return null
            // An id of zero, written when account is set to null, reads back as no account.
            if (id <= 0) return null
            return SocialAccount(id, name, prefs.getString("email", null))
        }
        set(value) {
            prefs.edit()
                .putInt("userId", value?.id ?: 0)
                .putString("username", value?.username)
                .putString("email", value?.email)
                .apply()
        }

    val signedIn: Boolean get() = cookie != null && account != null

    fun clear() {
        prefs.edit().remove("cookie").remove("userId").remove("username").remove("email").apply()
    }
}
