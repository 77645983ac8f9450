package ca.zenleren.voicebible.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/** Keeps one navigator, with its back stack and selected tab, across recompositions. */
@Composable
fun rememberNavigator(initial: Screen.Tab = Screen.Tab.Home): Navigator {
    val stack = remember { mutableStateListOf<Screen>() }
    val tab = remember { mutableStateOf(initial) }
    // Built only on first composition; a later different initial is ignored.
    return remember { Navigator(initial, stack, tab) }
}
