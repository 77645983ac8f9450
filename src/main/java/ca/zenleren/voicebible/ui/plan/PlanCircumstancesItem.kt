/*
 * Adds a lazy-list row that puts a small spacer above a tile for finding a passage to send to a
 * friend.
 */
package ca.zenleren.voicebible.ui.plan

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ca.zenleren.voicebible.ui.components.VbIcons
import ca.zenleren.voicebible.ui.library.LibraryViewModel
import ca.zenleren.voicebible.ui.theme.VbSpace

@Composable
internal fun LazyItemScope.PlanCircumstancesItem(
    state: LibraryViewModel.State,
    onCircumstances: () -> Unit,
) {
    Spacer(Modifier.height(VbSpace.s))
    // The value counts the entries in state.circumstances, so five entries read "5 moments", and a
    // tap calls onCircumstances with no arguments.
    PlanTile(
        glyph = VbIcons.HEART,
        title = "For a friend",
        line = "someone is anxious, grieving, afraid — find a passage and send it in your voice",
        value = "${state.circumstances.size} moments",
        onClick = onCircumstances,
    )
}
