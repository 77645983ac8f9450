package ca.zenleren.voicebible.ui.plan

import ca.zenleren.voicebible.ui.library.LibraryViewModel

/** Maps a list index to the content type of the entry at that index. */
internal class PsalmListContentType(
    private val contentType: (LibraryViewModel.PlanEntry) -> Any?,
    private val items: List<LibraryViewModel.PlanEntry>,
) : (Int) -> Any? {
    /**
     * A null content type is allowed, and items sharing a type can reuse each other's
     * compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
