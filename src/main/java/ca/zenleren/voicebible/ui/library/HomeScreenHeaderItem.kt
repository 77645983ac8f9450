package ca.zenleren.voicebible.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Lazy-list item that draws the header from state and the settings callback.
 */
internal class HomeScreenHeaderItem(
    private val state: LibraryViewModel.State,
    private val onSettings: () -> Unit,
) {

    @Composable
    fun LazyItemScope.invoke() {
        Header(state, onSettings)
    }
}
