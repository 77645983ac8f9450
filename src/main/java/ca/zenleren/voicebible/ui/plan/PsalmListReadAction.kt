package ca.zenleren.voicebible.ui.plan

import ca.zenleren.voicebible.ui.library.LibraryViewModel

/**
 * Row tap: passes the tapped plan entry to [onRead].
 */
internal class PsalmListReadAction(
    private val onRead: (LibraryViewModel.PlanEntry) -> Unit,
    private val entry: LibraryViewModel.PlanEntry,
) : () -> Unit {
    /**
     * Each action holds one entry, so a tap always reports the entry it was built with.
     */
    override fun invoke() = onRead(entry)
}
