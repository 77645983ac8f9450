package ca.zenleren.voicebible.ui.library

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ScriptureTapHandler(
    private val onScripture: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Every completed tap calls onScripture; no double-tap or long-press handlers are given.
        detectTapGestures { onScripture() }
    }
}
