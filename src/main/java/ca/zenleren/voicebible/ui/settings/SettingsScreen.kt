/*
 * Builds the settings root: a scrolling page with a header and one row per settings page, each
 * showing a title and a short summary of that page's current values. SETTINGS_TITLES fixes which
 * pages appear and their order, and the sub-screen also reads it to title each page. Adding a page
 * therefore means a pair there and a matching summary in the map below. A tap hands the row's page
 * key to onOpenSub, and the screen keeps no state of its own.
 */
package ca.zenleren.voicebible.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ca.zenleren.voicebible.ui.components.Hairline
import ca.zenleren.voicebible.ui.components.ListRow
import ca.zenleren.voicebible.ui.components.PlainHeader
import ca.zenleren.voicebible.ui.library.LibraryViewModel
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.pageSurface

/** Each page key with its title, in the order the root lists them. */
internal val SETTINGS_TITLES = listOf(
    SettingsPages.PACE to "Pace",
    SettingsPages.PEOPLE to "People",
    SettingsPages.VIDEO to "Video",
    SettingsPages.APPEARANCE to "Appearance",
    SettingsPages.REMINDERS to "Reminders",
    SettingsPages.RECORDING to "Recording",
    SettingsPages.RECORDINGS to "Your recordings",
    SettingsPages.ABOUT to "About",
)

/** The settings root: one row per page, each opening it. */
@Composable
fun SettingsScreen(
    state: LibraryViewModel.State,
    summary: String,
    onBack: () -> Unit,
    onOpenSub: (String) -> Unit,
) {
    // Each summary is built from the state on every composition. For example, 140 wpm with a
    // 10-minute pledge shows "140 words a minute · 10 min a day", and a blank reader name shows as
    // "your name" before the recipient count.
    val s = state.settings
    // What each row shows of its page, beside the title.
    val metas = mapOf(
        SettingsPages.PACE to "${state.wpm} words a minute · ${s.pledgeMinutes} min a day",
        SettingsPages.PEOPLE to state.readerName.ifBlank { "your name" } + " · ${state.recipients.size} to send to",
        SettingsPages.VIDEO to state.video.preset,
        SettingsPages.APPEARANCE to (if (s.darkTheme) "dark" else "light") + " · ${s.themeAccent}",
        SettingsPages.REMINDERS to "${s.reminders.size} set",
        SettingsPages.RECORDING to if (s.noiseSuppression) "noise suppressed" else "as the microphone hears",
        SettingsPages.RECORDINGS to summary,
        SettingsPages.ABOUT to "version and updates",
    )
    // verticalScroll lets the page scroll when the rows are taller than the screen, and
    // rememberScrollState keeps the position across recompositions.
    Column(Modifier.fillMaxSize().pageSurface().verticalScroll(rememberScrollState())) {
        PlainHeader("your voice bible", "Settings", onBack = onBack)
        Hairline()
        Column(Modifier.padding(horizontal = VbSpace.screenH)) {
            for ((page, title) in SETTINGS_TITLES) {
                // metas[page] is null for any key that has no entry in the map above, so keep the
                // map and SETTINGS_TITLES in step.
                ListRow(title = title, meta = metas[page], onClick = { onOpenSub(page) })
            }
        }
    }
}
