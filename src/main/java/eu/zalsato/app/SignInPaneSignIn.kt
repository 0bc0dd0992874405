/*
 * Sends a register or login request chosen by the register flag, passes the resulting pair to
 * onSignedIn, and reports failures through both the error state and onError.
 */
package eu.zalsato.app

import androidx.compose.runtime.MutableState

/** Perform the actual sign-in/register request. */
internal suspend fun signInPaneSignIn(
    onSignedIn: (String, SocialAccount) -> Unit,
    onError: (String) -> Unit,
    register: MutableState<Boolean>,
    username: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Only the username and email are trimmed; the password is sent exactly as typed.
        val result = if (register.value) {
            SocialApi.register(username.value.trim(), email.value.trim(), password.value)
        } else {
            SocialApi.login(email.value.trim(), password.value)
        }
        onSignedIn(result.first, result.second)
    } catch (e: Exception) {
        error.value = e.message
        // The error state can be set to null here, while onError always gets a fallback message.
        onError(e.message ?: "Sign-in failed.")
    } finally {
        // busy is reset here whether the request succeeded or threw.
        busy.value = false
    }
}
