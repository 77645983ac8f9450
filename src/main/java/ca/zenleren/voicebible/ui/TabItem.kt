/*
 * Draws one tab of the bottom bar as an icon over an uppercased label, both sharing the tint that
 * active chooses, and reports taps through onClick. It holds no state, and its width comes from
 * the modifier the caller passes, such as TabBar's equal weights.
 */
package ca.zenleren.voicebible.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import ca.zenleren.voicebible.ui.components.VbIcon
import ca.zenleren.voicebible.ui.components.VbIcons
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.vb

@Composable
/**
 * A single bottom-tab item: an icon above an uppercase label. The active
 * tab is tinted gold-soft; the others are dim.
 */
fun TabItem(label: String, icon: VbIcons, active: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
  // The icon and label share one tint, so they always change colour together.
  val tint = if (active) vb.goldSoft else vb.dim
  // The tap detector is applied before the padding, so the padded strips above and below the icon
  // also take taps. detectTapGestures draws no ripple or other pressed feedback.
  Column(
      modifier = modifier.pointerInput(Unit) { detectTapGestures { onClick() } }.padding(top = 11.dp, bottom = 14.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    VbIcon(icon, color = tint)
    Spacer(Modifier.height(4.dp))
    // Kotlin's uppercase() uses the invariant locale, so the label's casing doesn't change with
    // the device language.
    Text(text = label.uppercase(), color = tint, style = VbType.tabLabel)
  }
}
