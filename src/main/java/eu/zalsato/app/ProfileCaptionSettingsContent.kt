/*
 * Draws the caption settings panel: a size slider, chip rows for caption background and position,
 * and a live preview of the caption. Each control writes its choice to two places, the
 * caller-owned MutableState and the matching property on settings. The preview reads the same
 * three states, so any change recomposes it at once. Nothing here loads the initial values from
 * settings, so the caller must seed the states itself.
 */
package eu.zalsato.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

class ProfileCaptionSettingsContent(
	private val settings: Settings,
	private val subtitleSize: MutableState<Float>,
	private val captionBackground: MutableState<String>,
	private val captionPosition: MutableState<String>
) {
	@Composable
	fun Content() {
		// These property delegates go through the constructor's MutableState objects, so assigning
		// to them updates the caller's state, and reading them makes this composable recompose on
		// change.
		var captionBackground by this.captionBackground
		var captionPosition by this.captionPosition
		var subtitleSize by this.subtitleSize
		// toInt truncates, so a slider value of 20.7 is shown as 20 pt.
		Text("Size  ${subtitleSize.toInt()} pt", color = Cx.textDim, fontSize = 12.sp)
		// The value stays within 14 to 40, and each drag step writes both the state and
		// settings.subtitleSize.
		Slider(
			value = subtitleSize,
			onValueChange = { v -> subtitleSize = v; settings.subtitleSize = v },
			valueRange = 14f..40f,
			colors = SliderDefaults.colors(thumbColor = Cx.purple, activeTrackColor = Cx.purple)
		)
		Text("Background", color = Cx.textDim, fontSize = 12.sp)
		Row(
			Modifier
				.padding(vertical = 6.dp),
			horizontalArrangement = Arrangement.spacedBy(8.dp),
			verticalAlignment = Alignment.Top
		) {
			// Each pair is a stored key and its label; a chip is selected only when the state
			// equals its key, so an unknown stored value selects no chip.
			listOf("box" to "Box", "outline" to "Outline", "none" to "None").forEach { (v, label) ->
				SettingChip(label, captionBackground == v) { captionBackground = v; settings.captionBackground = v }
			}
		}
		Text("Position", color = Cx.textDim, fontSize = 12.sp)
		Row(
			Modifier
				.padding(vertical = 6.dp),
			horizontalArrangement = Arrangement.spacedBy(8.dp),
			verticalAlignment = Alignment.Top
		) {
			// Same pattern as the background row, keyed by the strings that captionAlignment and
			// the padding below compare against.
			listOf("low" to "Low", "standard" to "Standard", "high" to "High").forEach { (v, label) ->
				SettingChip(label, captionPosition == v) { captionPosition = v; settings.captionPosition = v }
			}
		}
		// Caption preview in the chosen size, background and position
		Spacer(Modifier.height(4.dp))
		// "high" aligns the caption to the top and "low" to the bottom, each 10 dp in; "standard"
		// stays centered.
		Box(
			Modifier
				.fillMaxWidth()
				.height(96.dp)
				.background(Cx.black, RoundedCornerShape(12.dp)),
			contentAlignment = captionAlignment(captionPosition)
		) {
			// The font is 62% of the chosen size, so 14 pt gives 8.68 sp and 40 pt gives 24.8 sp.
			// The outer padding sits outside the background, so the box never touches the edge,
			// and the inner vertical padding is added only for "box".
			Text(
				text = "Így néz ki a felirat a lejátszóban",
				color = Cx.text,
				fontSize = (subtitleSize * 0.62f).sp,
				fontWeight = FontWeight.SemiBold,
				textAlign = TextAlign.Center,
				modifier = Modifier
					.padding(
						top = if (captionPosition == "high") 10.dp else 0.dp,
						bottom = if (captionPosition == "low") 10.dp else 0.dp
					)
					.background(
						if (captionBackground == "box") Color.Black.copy(alpha = 0.8f) else Color.Transparent,
						RoundedCornerShape(6.dp)
					)
					.padding(
						horizontal = 8.dp,
						vertical = if (captionBackground == "box") 5.dp else 0.dp
					)
			)
			// With "outline" a black copy 1.2 sp larger is added behind the caption; at 20 pt that
			// is 13.6 sp against 12.4 sp.
			if (captionBackground == "outline") {
				// zIndex(-1f) places this copy under the main Text even though it is declared
				// later in the Box.
				Text(
					text = "Így néz ki a felirat a lejátszóban",
					color = Color.Black,
					fontSize = (subtitleSize * 0.62f + 1.2f).sp,
					fontWeight = FontWeight.SemiBold,
					textAlign = TextAlign.Center,
					modifier = Modifier
						.zIndex(-1f)
						.padding(
							top = if (captionPosition == "high") 10.dp else 0.dp,
							bottom = if (captionPosition == "low") 10.dp else 0.dp
						)
				)
			}
		}
	}
}
