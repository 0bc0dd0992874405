/*
 * Sets the open-thread state to the given thread, replacing any earlier value.
 */
package eu.zalsato.app

import androidx.compose.runtime.MutableState

fun openThread(open: MutableState<SocialThread?>, thread: SocialThread) {
  open.value = thread
}
