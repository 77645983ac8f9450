package ca.zenleren.voicebible.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ca.zenleren.voicebible.ui.components.Hairline
import ca.zenleren.voicebible.ui.components.VbIcons
import ca.zenleren.voicebible.ui.theme.vb

/**
 * Editorial dark app shell.
 *
 * Bottom nav (compact) is the 4-tab bar (Home / Read / Plan / Listen).
 * On widths >= 600dp we swap to a left NavigationRail instead.
 */
@Composable
fun AppShell(
    container: AppContainer,
    vm: AppVM,
) {
    val tab = vm.tab
    val backStack = vm.backStack

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(vb.ink)
            .windowInsetsPadding(WindowInsets.systemBars),
    ) {
        // maxWidth is measured inside the system-bar padding, so a 610dp screen with 20dp of side
        // insets counts as compact.
        val twoPane = maxWidth >= 600.dp

        Row(modifier = Modifier.fillMaxSize()) {
            // Exactly one navigation control is shown: the rail when twoPane is true, the bottom
            // TabBar otherwise.
            if (twoPane) {
                NavRail(
                    tab = tab,
                    onSelect = vm::selectTab,
                )
            }

            // Weight 1f gives the content column all width the rail leaves over.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(vb.ink),
            ) {
                // Search is offered only on the Home tab, and never while Search is already the
                // top screen.
                TopBar(
                    screen = backStack.lastOrNull(),
                    onBack = {
                        // Home has no enclosing stack; everything else backs out to home.
                        if (backStack.size <= 1) vm.back()
                        else { vm.back(); vm.selectTab(Screen.Tab.Home); vm.back() }
                    },
                    showSearch = backStack.lastOrNull() != Screen.Search && tab == Screen.Tab.Home,
                    onSearch = { vm.openSearch() },
                )

                // Weight 1f gives the screen stack the height between the top bar and the tab bar,
                // keeping the tab bar at the bottom.
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    ScreenStack(container, vm, tab, backStack)
                }

                if (!twoPane) {
                    TabBar(tab = tab, onSelect = vm::selectTab)
                }
            }
        }
    }
}

// Bottom tab bar: a hairline above a row of four equally weighted tab items.
@Composable
private fun TabBar(tab: Screen.Tab, onSelect: (Screen.Tab) -> Unit) {
    Column {
        Hairline()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(vb.panel),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the width into quarters, so 400dp gives 100dp per tab.
            TabItem("Home", VbIcons.HOME, tab == Screen.Tab.Home, Modifier.weight(1f)) { onSelect(Screen.Tab.Home) }
            TabItem("Read", VbIcons.BOOK, tab == Screen.Tab.Read, Modifier.weight(1f)) { onSelect(Screen.Tab.Read) }
            TabItem("Plan", VbIcons.CALENDAR, tab == Screen.Tab.Plan, Modifier.weight(1f)) { onSelect(Screen.Tab.Plan) }
            TabItem("Listen", VbIcons.AUDIO, tab == Screen.Tab.Listen, Modifier.weight(1f)) { onSelect(Screen.Tab.Listen) }
        }
    }
}
