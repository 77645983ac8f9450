package ca.zenleren.voicebible.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import ca.zenleren.voicebible.ui.theme.VbColors
import ca.zenleren.voicebible.ui.theme.VbRadius
import ca.zenleren.voicebible.ui.theme.VbSize
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.vb
import java.util.Locale

@Composable
fun SecondaryButton(
  label: String,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  onClick: () -> Unit
) {
  // Holding onClick in state lets the gesture block, which restarts only when enabled changes,
  // still call the newest lambda.
  val callback = rememberUpdatedState(onClick)
  Box(
    modifier = modifier
      .height(VbSize.secondaryButton)
      .border(VbSize.hairline, vb.line, VbRadius.default)
      .pointerInput(enabled) {
        // A disabled button does not listen for taps at all.
        if (enabled) {
          detectTapGestures {
            callback.value()
          }
        }
      },
    contentAlignment = Alignment.Center
  ) {
    // Locale.ROOT keeps the upper-casing the same whatever the device locale is.
    Text(
      text = label.uppercase(Locale.ROOT),
      style = VbType.button,
      color = if (enabled) vb.goldSoft else vb.faint,
      textAlign = TextAlign.Center
    )
  }
}

@Composable
fun Chip(
  label: String,
  selected: Boolean = false,
  enabled: Boolean = true,
  emphasized: Boolean = false,
  modifier: Modifier = Modifier,
  onClick: (() -> Unit)? = null
) {
  val callback = rememberUpdatedState(onClick)
  val shape = VbRadius.chip
  val hairline = VbSize.hairline
  val clickable = if (onClick != null && enabled) {
    // Keyed on Unit, so detection never restarts when the lambda changes; the modifier is instead
    // dropped whole when onClick is null or enabled is false.
    Modifier.pointerInput(Unit) {
      detectTapGestures {
        callback.value?.invoke()
      }
    }
  } else {
    Modifier
  }

  Box(
    modifier = modifier
      .border(
        width = hairline,
        color = if (selected) vb.gold else vb.line,
        shape = shape
      )
      .background(
        color = when {
          // Selected takes precedence over emphasized for the fill.
          selected -> VbColors.GoldTint
          emphasized -> VbColors.GoldWash
          else -> Color.Transparent
        },
        shape = shape
      )
      .then(clickable)
      .padding(horizontal = VbSpace.xs, vertical = VbSpace.xxs),
    contentAlignment = Alignment.TopStart
  ) {
    Text(
      text = label,
      style = VbType.labelTight,
      color = when {
        // Disabled is checked first, so a selected but disabled chip shows faint text.
        !enabled -> vb.faint
        selected -> vb.goldSoft
        emphasized -> vb.ink
        else -> vb.dim
      }
    )
  }
}
