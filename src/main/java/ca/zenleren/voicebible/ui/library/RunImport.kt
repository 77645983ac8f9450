/*
 * Turns one import pass into a library update: the supplied block does the import, the clip store
 * is reconciled and the list refreshed only when something was found, and the result becomes a
 * user message in state. An error carried by the result always takes priority over the summary
 * text.
 */
package ca.zenleren.voicebible.ui.library

import ca.zenleren.voicebible.data.RecordingImporter
import kotlinx.coroutines.flow.update

/**
 * Runs one import pass, reconciles the clip store if anything was found,
 * and reports in plain language what it brought home.
 */
internal suspend fun runImport(
    block: suspend () -> RecordingImporter.Result,
    model: LibraryViewModel,
) {
    val result = block()
    if (result.found > 0) {
        // Reconcile failures are ignored, so the message and refresh still happen.
        runCatching { model.store.reconcile() }
    }
    model._state.update {
        it.copy(
            message =
                result.error ?: buildString {
                    // The count of recordings already here is reported only when nothing new was
                    // found.
                    if (result.found == 0) {
                        append("Nothing new was found.")
                        if (result.alreadyHere > 0) {
                            append(" ${result.alreadyHere} recordings were already here.")
                        }
                    } else {
                        // Example: found 3, clips 2, reflections 1, announcements 0 gives "Brought
                        // home 2 verses and 1 reflection."
                        append(
                            "Brought home ${result.clips} " +
                                if (result.clips == 1) {
                                    "verse"
                                } else {
                                    "verses"
                                },
                        )
                        if (result.reflections > 0) {
                            append(
                                " and ${result.reflections} " +
                                    if (result.reflections == 1) {
                                        "reflection"
                                    } else {
                                        "reflections"
                                    },
                            )
                        }
                        append(".")
                        if (result.announcements > 0) {
                            append(
                                " ${result.announcements} words of the spoken reference " +
                                    "came back too.",
                            )
                        }
                    }
                },
        )
    }
    if (result.found > 0) {
        // The refresh runs after the message is set, and only when the import found something.
        model.refresh()
    }
}
