/*
 * Renders the Gospel at `index` in `items` as a padded ListRow showing its label and reference,
 * and passes that Gospel to `onRead` when tapped.
 */
package ca.zenleren.voicebible.ui.plan

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ca.zenleren.voicebible.data.plan.PlanRepository
import ca.zenleren.voicebible.ui.components.ListRow
import ca.zenleren.voicebible.ui.theme.VbSpace

/** One Gospel of the cycle; the current Sunday’s row carries the accented badge. */
@Composable
internal fun LazyItemScope.EothinaItemContent(
  items: List<PlanRepository.Eothinon>,
  index: Int,
  current: Int?,
  onRead: (PlanRepository.Eothinon) -> Unit,
) {
  // `index` must lie within `items`, or this lookup throws.
  val eothinon = items[index]
  Column(
    Modifier.padding(horizontal = VbSpace.screenH),
  ) {
    ListRow(
      eothinon.label,
      meta = eothinon.reference,
      trailing = if (eothinon.n == current) "THIS SUNDAY" else "",
      highlighted = current != null && eothinon.n == current,
      onClick = { onRead(eothinon) },
    )
  }
}
