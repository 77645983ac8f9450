/*
 * Draws the bottom navigation: a hairline over four tabs, with the selected tab passed in and taps
 * reported through onSelect. The bar holds no state. The highlighted tab changes only when the
 * caller passes a new tab, so a tap that the caller ignores leaves the highlight where it was.
 */
package ca.zenleren.voicebible.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ca.zenleren.voicebible.ui.components.Hairline
import ca.zenleren.voicebible.ui.components.VbIcons
import ca.zenleren.voicebible.ui.theme.vb

// Bottom tab bar: a hairline above a row of four equally weighted tab items.
@Composable
fun TabBar(tab: Screen.Tab, onSelect: (Screen.Tab) -> Unit) {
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
            // Each item compares itself with tab, so exactly one of these four is active. A tab
            // not among them would light none.
            TabItem("Read", VbIcons.BOOK, tab == Screen.Tab.Read, Modifier.weight(1f)) { onSelect(Screen.Tab.Read) }
            TabItem("Plan", VbIcons.CALENDAR, tab == Screen.Tab.Plan, Modifier.weight(1f)) { onSelect(Screen.Tab.Plan) }
            TabItem("Listen", VbIcons.AUDIO, tab == Screen.Tab.Listen, Modifier.weight(1f)) { onSelect(Screen.Tab.Listen) }
        }
    }
}
