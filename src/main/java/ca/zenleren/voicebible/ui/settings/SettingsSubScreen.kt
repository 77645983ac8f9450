/*
 * Renders one settings page chosen by key: a scrolling page under a header, whose title comes from
 * SETTINGS_TITLES or, if the key is absent there, from the raw key itself. A when over the page
 * keys then picks the page body. Rows show values read from the view-model state, and each control
 * reports a change through a callback, which must update that state for the new value to appear.
 * The people page keeps its text fields in local state, the reminders page rebuilds the whole
 * reminder list on every edit, and the recordings page forwards picker results only when they are
 * non-null.
 */
package ca.zenleren.voicebible.ui.settings

import android.app.TimePickerDialog
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import ca.zenleren.voicebible.data.prefs.VideoStyleChoice
import ca.zenleren.voicebible.model.Reminder
import ca.zenleren.voicebible.ui.components.CheckRow
import ca.zenleren.voicebible.ui.components.Chip
import ca.zenleren.voicebible.ui.components.GoldCard
import ca.zenleren.voicebible.ui.components.Hairline
import ca.zenleren.voicebible.ui.components.Kicker
import ca.zenleren.voicebible.ui.components.ListRow
import ca.zenleren.voicebible.ui.components.PlainHeader
import ca.zenleren.voicebible.ui.components.PrimaryButton
import ca.zenleren.voicebible.ui.components.SecondaryButton
import ca.zenleren.voicebible.ui.components.TextLink
import ca.zenleren.voicebible.ui.components.VideoStyleEditor
import ca.zenleren.voicebible.ui.library.LibraryViewModel
import ca.zenleren.voicebible.ui.theme.VbDecor
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.pageSurface
import ca.zenleren.voicebible.ui.theme.vb

/** One settings page, picked by its [page] key (see [SettingsPages]). */
@Composable
fun SettingsSubScreen(
    page: String,
    state: LibraryViewModel.State,
    summary: String,
    onBack: () -> Unit,
    onSetReader: (String) -> Unit,
    onAddRecipient: (String) -> Unit,
    onRemoveRecipient: (String) -> Unit,
    onSetTheme: (Boolean) -> Unit,
    onSetPledge: (Int) -> Unit,
    onReSetup: () -> Unit,
    onExport: () -> Unit,
    onSetVideoStyle: (VideoStyleChoice) -> Unit,
    onPreviewVoice: () -> Unit,
    onSetNoiseSuppression: (Boolean) -> Unit,
    onSetThemeAccent: (String) -> Unit,
    onSetThemeTexture: (Boolean) -> Unit,
    onSetThemeCandle: (Boolean) -> Unit,
    onImportArchive: (Uri) -> Unit,
    onImportFolder: (Uri) -> Unit,
    onScanRecordings: () -> Unit,
    onCheckUpdate: () -> Unit,
    onSetReminders: (List<Reminder>) -> Unit,
    onSetAnnounceChapters: (Boolean) -> Unit,
    onSetChapterBooks: (Boolean) -> Unit,
    onGoAnnounce: () -> Unit,
) {
    val s = state.settings
    Column(Modifier.fillMaxSize().pageSurface().verticalScroll(rememberScrollState())) {
        PlainHeader("settings", SETTINGS_TITLES.firstOrNull { it.first == page }?.second ?: page, onBack = onBack)
        Hairline()
        Column(
            Modifier.padding(horizontal = VbSpace.screenH, vertical = VbSpace.m),
            verticalArrangement = Arrangement.spacedBy(VbSpace.s),
        ) {
            // A key that matches none of the branches leaves the body empty under the header.
            when (page) {
                SettingsPages.PACE -> {
                    ListRow("Your pace", trailing = "${state.wpm} words a minute")
                    Kicker("each day, in minutes", vb.dim)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs)) {
                        // The pledge chips offer only these four values, so a stored pledge of any
                        // other number leaves no chip selected.
                        for (m in listOf(5, 10, 20, 30)) {
                            Chip("$m min", selected = s.pledgeMinutes == m, onClick = { onSetPledge(m) })
                        }
                    }
                    SecondaryButton("measure my pace again", Modifier.fillMaxWidth(), onClick = onReSetup)
                }
                SettingsPages.PEOPLE -> {
                    // Seeded once from the stored name; each edit is stored as typed.
                    var name by remember { mutableStateOf(state.readerName) }
                    // The recipient draft starts empty and is cleared only after a successful add.
                    var recipient by remember { mutableStateOf("") }
                    Kicker("your name", vb.dim)
                    // Every keystroke sends the full text to onSetReader, so the stored name
                    // follows each edit, including one that empties the field.
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it; onSetReader(it) },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = VbType.rowValue.copy(color = vb.ink),
                        singleLine = true,
                    )
                    Kicker("who you send to", vb.dim)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs)) {
                        RecipientChips(state, onRemoveRecipient)
                    }
                    OutlinedTextField(
                        value = recipient,
                        onValueChange = { recipient = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = VbType.rowValue.copy(color = vb.ink),
                        label = { Text("name") },
                        singleLine = true,
                    )
                    // Blank input is ignored; otherwise the trimmed text is added, so "
                    // grandmother " is stored as "grandmother".
                    SecondaryButton("add", Modifier.fillMaxWidth(), onClick = {
                        if (recipient.isNotBlank()) {
                            onAddRecipient(recipient.trim())
                            recipient = ""
                        }
                    })
                }
                // A null preview voice is replaced by an empty FloatArray, so the editor always
                // receives an array.
                SettingsPages.VIDEO -> VideoStyleEditor(
                    choice = state.video,
                    onChoice = onSetVideoStyle,
                    previewVoice = state.previewVoice ?: FloatArray(0),
                    onPlay = onPreviewVoice,
                )
                SettingsPages.APPEARANCE -> {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs)) {
                        // Both chips read the one darkTheme flag, so exactly one of them is
                        // selected at any time.
                        Chip("dark", selected = s.darkTheme, onClick = { onSetTheme(true) })
                        Chip("light", selected = !s.darkTheme, onClick = { onSetTheme(false) })
                    }
                    Kicker("accent", vb.dim)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs)) {
                        // An accent that is not in VbDecor.ACCENTS leaves no chip selected.
                        for (a in VbDecor.ACCENTS) {
                            Chip(a, selected = s.themeAccent == a, onClick = { onSetThemeAccent(a) })
                        }
                    }
                    CheckRow("parchment texture", s.themeTexture, onCheckedChange = onSetThemeTexture)
                    CheckRow("candle glow", s.themeCandle, onCheckedChange = onSetThemeCandle)
                }
                SettingsPages.REMINDERS -> {
                    val context = LocalContext.current
                    // Every change stores the whole list, with the one reminder replaced.
                    fun change(r: Reminder) = onSetReminders(s.reminders.map { if (it.id == r.id) r else it })
                    for (r in s.reminders) {
                        GoldCard {
                            // The time picker opens at the reminder's current hour and minute in
                            // 12-hour mode, because is24HourView is false, and stores the picked
                            // time through change.
                            ListRow(r.timeLabel, meta = "${r.daysLabel} · ${r.kindLabel}", onClick = {
                                TimePickerDialog(context, { _, h, m -> change(r.copy(hour = h, minute = m)) }, r.hour, r.minute, false).show()
                            })
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs)) {
                                // Day chip i stands for bit i of days: a set bit shows the chip as
                                // selected, and a tap flips only that bit with xor. With days = 5
                                // (binary 101), chips 0 and 2 are selected, and tapping chip 1
                                // gives 7.
                                Reminder.DAY_LETTERS.forEachIndexed { i, d ->
                                    Chip(d, selected = r.days and (1 shl i) != 0, onClick = { change(r.copy(days = r.days xor (1 shl i))) })
                                }
                            }
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs)) {
                                // Each kind chip gets its label by copying the reminder with that
                                // kind and reading kindLabel, so the chip labels match the wording
                                // used on the reminder row.
                                for (k in Reminder.KINDS) {
                                    Chip(r.copy(kind = k).kindLabel, selected = r.kind == k, onClick = { change(r.copy(kind = k)) })
                                }
                            }
                            // List minus an element drops only the first reminder equal to r, and
                            // the rest of the list is stored unchanged.
                            TextLink("remove", onClick = { onSetReminders(s.reminders - r) })
                        }
                    }
                    // The new id is one more than the current highest id, or 1 when there are no
                    // reminders; ids 1 and 4 give 5. The reminder starts at 7:00 with
                    // Reminder.ALL_DAYS and Reminder.KIND_CONTINUE.
                    PrimaryButton("add a reminder", Modifier.fillMaxWidth(), onClick = {
                        val id = (s.reminders.maxOfOrNull { it.id } ?: 0) + 1
                        onSetReminders(s.reminders + Reminder(id, 7, 0, Reminder.ALL_DAYS, Reminder.KIND_CONTINUE))
                    })
                }
                SettingsPages.RECORDING -> {
                    // The check rows show the flags from s and report taps through their
                    // callbacks, so a toggle only sticks once the state comes back updated.
                    CheckRow("noise suppression", s.noiseSuppression, supporting = "quiet the room behind your voice", onCheckedChange = onSetNoiseSuppression)
                    ListRow("The spoken announcements", meta = "record the words that name each book and chapter", onClick = onGoAnnounce)
                    CheckRow("announce chapters", s.announceChapters, onCheckedChange = onSetAnnounceChapters)
                    CheckRow("announce books, not chapters", s.chapterBooks, onCheckedChange = onSetChapterBooks)
                }
                SettingsPages.RECORDINGS -> {
                    // A cancelled pick returns a null URI, which calls nothing; only a real URI
                    // reaches the import callback.
                    val archive = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(onImportArchive) }
                    val folder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri -> uri?.let(onImportFolder) }
                    Text(summary, style = VbType.body, color = vb.ink)
                    PrimaryButton("export the archive", Modifier.fillMaxWidth(), subLabel = "every recording, in one file", onClick = onExport)
                    Kicker("bring recordings home")
                    // The archive picker is limited to documents of type application/zip.
                    SecondaryButton("import an archive", Modifier.fillMaxWidth(), onClick = { archive.launch(arrayOf("application/zip")) })
                    // The folder picker is opened with no starting location (null).
                    SecondaryButton("import a folder", Modifier.fillMaxWidth(), onClick = { folder.launch(null) })
                    SecondaryButton("scan this device", Modifier.fillMaxWidth(), onClick = onScanRecordings)
                }
                SettingsPages.ABOUT -> {
                    val context = LocalContext.current
                    // The package lookup runs once and its result is kept while this page stays in
                    // composition, rather than on every recomposition.
                    val version = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
                    ListRow("Version", trailing = version)
                    PrimaryButton("check for an update", Modifier.fillMaxWidth(), onClick = onCheckUpdate)
                }
            }
        }
    }
}
