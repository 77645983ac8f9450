package ca.zenleren.voicebible.ui.components

import androidx.compose.runtime.State

// Small private helpers that read the current value of remembered state for the
// component functions in this file. The component functions themselves are declared
// elsewhere in the file and are not repeated here.

private fun primaryButtonOnClick(state: State<() -> Unit>): () -> Unit {
    // Reads the State each call instead of capturing it, so callers get whichever lambda it holds
    // at that moment, not one fixed when first referenced.
    return state.value
}

private fun secondaryButtonOnClick(state: State<() -> Unit>): () -> Unit {
    return state.value
}

private fun chipOnClick(state: State<() -> Unit>): () -> Unit {
    return state.value
}

private fun sectionHeaderOnClick(state: State<() -> Unit>): () -> Unit {
    return state.value
}

/**
 * The Float is returned as stored, with no clamping or range check here.
 */
private fun recordDotLevel(state: State<Float>): Float {
    return state.value
}

internal fun holdPadStateA(state: State<() -> Unit>): () -> Unit {
    return state.value
}

internal fun holdPadStateB(state: State<() -> Unit>): () -> Unit {
    return state.value
}

private fun goldCardOnClick(state: State<() -> Unit>): () -> Unit {
    return state.value
}

private fun listRowOnClick(state: State<() -> Unit>): () -> Unit {
    return state.value
}

private fun backControlOnBack(state: State<() -> Unit>): () -> Unit {
    return state.value
}

/**
 * The same read-at-call-time rule applies to this (Boolean) -> Unit callback.
 */
private fun checkRowOnChange(state: State<(Boolean) -> Unit>): (Boolean) -> Unit {
    return state.value
}
