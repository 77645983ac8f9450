package ca.zenleren.voicebible.ui.announce

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ca.zenleren.voicebible.model.Announcements

@Composable
private fun AnnounceItemContent(
    scope: LazyItemScope,
    i: Int,
    items: List<Any?>,
    state: AnnounceViewModel.State,
    onSelect: (Int) -> Unit,
    onStopPlayback: () -> Unit,
    onPlay: (String) -> Unit
) {
    // Every item must be an Announcements.Term; any other type, including null, makes this cast
    // throw.
    val term = items[i] as Announcements.Term
    TermRow(
        term = term,
        recorded = state.has(term.slug),
        isCursor = (i == state.cursor),
        isPlaying = (state.playing == term.slug),
        onClick = { onSelect(i) },
        onPlay = { if (state.playing == term.slug) onStopPlayback() else onPlay(term.slug) }
    )
}
