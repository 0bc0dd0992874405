/*
 * Shows the value of the shared used state, formatted by formatBytes, in a Pill.
 */
package eu.zalsato.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ProfileUsedPillContent(
	private val used: MutableState<Long>
) {
	@Composable
	fun Content() {
		Pill(formatBytes(used.value), Cx.mint)
	}
}
