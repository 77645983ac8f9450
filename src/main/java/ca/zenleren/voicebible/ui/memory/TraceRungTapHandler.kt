package ca.zenleren.voicebible.ui.memory

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** tapping a hidden word in the trace rung peeks it at line [li], word [wi]. */
internal class TraceRungTapHandler(
    private val onPeek: (Int, Int) -> Unit,
    private val li: Int,
    private val wi: Int,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Suspends while it handles taps; each tap reports the li and wi fixed at construction.
        detectTapGestures { onPeek(li, wi) }
    }
}
