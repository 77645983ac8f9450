package ca.zenleren.voicebible.ui.plan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import ca.zenleren.voicebible.data.plan.PlanRepository
import ca.zenleren.voicebible.ui.components.Hairline
import ca.zenleren.voicebible.ui.components.PrimaryButton
import ca.zenleren.voicebible.ui.components.SecondaryButton
import ca.zenleren.voicebible.ui.library.LibraryViewModel
import ca.zenleren.voicebible.ui.theme.VbSize
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.vb

/**
 * [LazyItemScope] content block for one passage row in the
 * [CircumstanceDetailScreen] LazyColumn, invoked with the row index.
 *
 * @prop entries the library rows, one per passage (coverage, recorded count, etc.)
 * @prop circumstance the full source circumstance — passages[] indexed by position
 * @prop texts canonical-ref → verse text map
 * @prop packaging whether the Send button is in its in-flight packaging state
 * @prop onSend tap handler for "send it" / "send as video"
 * @prop onRead tap handler for "read it again" / "read & record now"
 * @prop onMemorize tap handler for "memorize this"
 */
internal data class CircumstanceDetailItem(
    val entries: List<LibraryViewModel.PlanEntry>,
    val circumstance: PlanRepository.Circumstance,
    val texts: Map<String, String>,
    val packaging: Boolean,
    val onSend: (LibraryViewModel.PlanEntry, asVideo: Boolean) -> Unit,
    val onRead: (LibraryViewModel.PlanEntry) -> Unit,
    val onMemorize: (LibraryViewModel.PlanEntry) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index must be below entries.size or this throws, so the list's item count has to come
        // from entries rather than from passages.
        val entry = entries[index]
        // passages may be shorter than entries; a missing passage only drops the "why" line below.
        val passage = circumstance.passages.getOrNull(index)  // positionally aligned
        // A ref with no loaded text falls back to "", which hides the verse preview below.
        val text = texts[entry.start.canonical] ?: ""
        Column(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = VbSpace.screenH)
                .padding(top = VbSpace.m, bottom = VbSpace.s),
            verticalArrangement = Arrangement.spacedBy(VbSpace.xs),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(entry.subtitle, color = vb.ink, style = VbType.rowValue)
                    if (entry.readingTime.isNotEmpty()) {
                        Text(
                            entry.readingTime, color = vb.dim, style = VbType.metaSmall,
                        )
                    }
                }
                // The label turns gold only once the entry is complete; a blank label leaves the
                // title column alone in the row.
                if (entry.coverageLabel.isNotBlank()) {
                    Text(
                        entry.coverageLabel,
                        color = if (entry.isComplete) vb.goldSoft else vb.dim,
                        style = VbType.metaSmall,
                    )
                }
            }
            // "why for you" rationale line shown with each passage.
            passage?.why?.takeIf { it.isNotBlank() }?.let { why ->
                Text(why, color = vb.goldSoft, style = VbType.helperItalic)
            }
            if (text.isNotBlank()) {
                Text(
                    text, color = vb.dim, maxLines = 3, style = VbType.verseBody,
                )
            }
            // Only complete entries offer sending; anything short of complete gets the record flow
            // instead.
            if (entry.isComplete) {
                // Primary CTA is send-it; video is the secondary.
                PrimaryButton(
                    label = if (packaging) "packaging…" else "send it",
                    onClick = { onSend(entry, false) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !packaging,
                    filled = true,
                    subLabel = "already in your voice",
                    height = VbSize.planButton,
                )
                // Both buttons take weight(1f), so they split the row into equal halves.
                Row(horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs)) {
                    SecondaryButton("send as video", Modifier.weight(1f)) { onSend(entry, true) }
                    SecondaryButton("read it again", Modifier.weight(1f)) { onRead(entry) }
                }
            } else {
                // Mid-progress shows the recorded count; otherwise a time estimate.
                val progressLabel = if (entry.recorded > 0)
                    "${entry.recorded} of ${entry.total} kept"
                else "about a minute"
                // Unlike "send it", this button ignores packaging, so reading stays available
                // while a send is being packaged.
                PrimaryButton(
                    label = "read & record now",
                    onClick = { onRead(entry) },
                    modifier = Modifier.fillMaxWidth(),
                    filled = true,
                    subLabel = progressLabel,
                    height = VbSize.planButton,
                )
            }
            // Memorize is offered whether or not the passage is complete.
            SecondaryButton("memorize this", Modifier.fillMaxWidth()) { onMemorize(entry) }
            Spacer(Modifier.height(VbSpace.xs))
            Hairline()
        }
    }
}
