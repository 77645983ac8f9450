/*
 * Draws a gold card for today's reading, with two text lines for each entry in state.todayKathisma
 * and then a button that opens only the first entry. The button gives onPsalmList that entry's
 * label as the title, its kjvChapters as the psalm list and a Septuagint subtitle, so the list
 * screen shows Hebrew numbers while naming the Septuagint range.
 */
package ca.zenleren.voicebible.ui.plan

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ca.zenleren.voicebible.ui.components.GoldCard
import ca.zenleren.voicebible.ui.components.Kicker
import ca.zenleren.voicebible.ui.components.PrimaryButton
import ca.zenleren.voicebible.ui.library.LibraryViewModel
import ca.zenleren.voicebible.ui.theme.VbSize
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.vb

@Composable
internal fun LazyItemScope.PlanTodayItem(
    state: LibraryViewModel.State,
    onPsalmList: (title: String, list: List<Int>, subtitle: String) -> Unit,
) {
    GoldCard(modifier = Modifier.padding(vertical = VbSpace.xs)) {
        Kicker("today")
        state.todayKathisma.forEach { k ->
            Text("${k.label} · ${k.psalmLabel}", color = vb.ink, style = VbType.rowValue)
            Text("Septuagint ${k.lxxLabel} · Hebrew numbering shown", color = vb.dim, style = VbType.metaSmall)
        }
        // first() throws on an empty list, so the state must hold at least one entry for today.
        val first = state.todayKathisma.first()
        PrimaryButton(
            label = "read ${first.label.lowercase()}",
            onClick = { onPsalmList(first.label, first.kjvChapters, "Septuagint ${first.lxxLabel}") },
            modifier = Modifier.fillMaxWidth(),
            subLabel = first.psalmLabel,
            height = VbSize.planButton,
        )
    }
}
