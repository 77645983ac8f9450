package ca.zenleren.voicebible.ui.plan

import ca.zenleren.voicebible.ui.library.LibraryViewModel

/** Maps a list index to the key of the entry at that index. */
internal class PsalmListKey(
    private val key: (LibraryViewModel.PlanEntry) -> Any,
    private val items: List<LibraryViewModel.PlanEntry>,
) : (Int) -> Any {
    /**
     * Index must be valid for items, and keys must be unique within the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
