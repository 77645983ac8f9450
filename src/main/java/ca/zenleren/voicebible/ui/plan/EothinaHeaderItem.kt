/*
 * Draws the top of the Eothina list: a row with the back control and a kicker-and-title column,
 * then a hairline divider, then a helper sentence. When `current` is set, the sentence names that
 * Sunday's place in the cycle with an English ordinal suffix. When it is null, the sentence
 * explains instead why no Gospel is marked.
 */
package ca.zenleren.voicebible.ui.plan

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ca.zenleren.voicebible.ui.components.BackControl
import ca.zenleren.voicebible.ui.components.Hairline
import ca.zenleren.voicebible.ui.components.Kicker
import ca.zenleren.voicebible.ui.theme.vb
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType

/**
 * `EothinaScreen`’s full-bleed heading: the back control and title, then the
 * “which Sunday is this” line.
 */
@Composable
internal fun LazyItemScope.EothinaHeaderItem(
  current: Int?,
  onBack: () -> Unit,
) {
  Row(
    Modifier.fillMaxWidth().padding(horizontal = VbSpace.screenH, vertical = VbSpace.s),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    BackControl(onBack)
    Spacer(Modifier.width(VbSpace.s))
    // Weight 1f gives the title column all the width left after the back control and spacer.
    Column(Modifier.weight(1f)) {
      Kicker("sunday matins")
      Text(
        "The Resurrection Gospels",
        color = vb.ink,
        style = VbType.titleHeader,
      )
    }
  }
  Hairline()
  // The ordinal suffix checks 11..13 before looking at the last digit, so 11 gives "11th" rather
  // than "11st"; otherwise `current % 10` picks the suffix, e.g. 2 gives "2nd", 3 gives "3rd" and
  // 7 gives "7th".
  Text(
    if (current != null)
      "The cycle runs one to eleven through the year. This Sunday is the " +
        "${current}${if (current in 11..13) "th" else when (current % 10) { 1 -> "st"; 2 -> "nd"; 3 -> "rd"; else -> "th" }}."
    else
      "Between Pascha and All Saints the Sundays have their own Gospels, so none of these is " +
        "marked.",
    Modifier.padding(horizontal = VbSpace.screenH, vertical = VbSpace.s),
    color = vb.dim,
    style = VbType.helperItalic,
  )
}
