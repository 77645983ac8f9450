package ca.zenleren.voicebible.ui.session

/**
 * Closes the recorder's current session, discards its file if there is one, and opens a fresh
 * session. Returns whether the recorder is open.
 */
internal fun SessionViewModel.reopenSession(): Boolean {
    // Only a non-null file is discarded; a fresh session opens either way.
    recorder.closeSession().file?.let { store.discard(it) }
    return recorder.openSession()
}
