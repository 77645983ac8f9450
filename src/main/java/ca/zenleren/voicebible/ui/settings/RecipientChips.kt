/*
 * Emits one chip per recipient in the library state, labelled with the name and a cross, and
 * passes that recipient's string to the removal callback when tapped.
 */
package ca.zenleren.voicebible.ui.settings

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import ca.zenleren.voicebible.ui.components.Chip
import ca.zenleren.voicebible.ui.library.LibraryViewModel

/** The recipient chips; tapping one removes that recipient. */
@Composable
fun FlowRowScope.RecipientChips(
    state: LibraryViewModel.State,
    onRemoveRecipient: (String) -> Unit,
) {
    // With no recipients, nothing is emitted.
    for (r in state.recipients) {
        Chip(
            label = "$r  ×",
            onClick = { onRemoveRecipient(r) },
        )
    }
}
