/*
 * Calls the latest press callback, suspends until the pointer lifts or the gesture is cancelled,
 * then calls the latest release callback.
 */
package ca.zenleren.voicebible.ui.components

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State

private suspend fun PressGestureScope.holdPadPressGesture(
    currentOnPress: State<() -> Unit>,
    currentOnRelease: State<() -> Unit>
) {
    currentOnPress.value()
    // The result is ignored, so release runs even when the gesture is cancelled.
    tryAwaitRelease()
    currentOnRelease.value()
}
