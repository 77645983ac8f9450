package ca.zenleren.voicebible.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * A selected tab with a stack of screens pushed on top of it. The current screen is the top of the
 * stack, or the tab itself when the stack is empty.
 */
class Navigator(
    initial: Screen.Tab,
    private val stack: SnapshotStateList<Screen>,
    private val tabState: MutableState<Screen.Tab>,
) {
    init {
        // This overwrites any tab already in tabState.
        tabState.value = initial
    }

    val current: Screen get() = stack.lastOrNull() ?: tabState.value
    val tab: Screen.Tab get() = tabState.value
    val canGoBack: Boolean get() = stack.isNotEmpty()

    fun go(screen: Screen) {
        // Tabs never go on the stack, so the stack only ever holds pushed screens.
        when (screen) {
            is Screen.Tab -> selectTab(screen)
            else -> stack.add(screen)
        }
    }

    /** Switching tabs clears the stack, so you do not back into the previous tab's screens. */
    fun selectTab(tab: Screen.Tab) {
        stack.clear()
        this.tabState.value = tab
    }

    /**
     * False means nothing was stacked and the navigator is unchanged.
     */
    fun back(): Boolean {
        if (stack.isEmpty()) return false
        stack.removeAt(stack.lastIndex)
        return true
    }

    fun popToTab() {
        stack.clear()
    }

    /** Swaps the top screen for this one, or just pushes it when nothing is stacked. */
    fun replace(screen: Screen) {
        // With an empty stack the tab stays underneath, so back returns to it.
        if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex)
        stack.add(screen)
    }
}
