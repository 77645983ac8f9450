package ca.zenleren.voicebible.ui.settings

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import ca.zenleren.voicebible.VoiceBibleApp
import ca.zenleren.voicebible.data.prefs.VbSettings
import ca.zenleren.voicebible.data.prefs.dataStore
import ca.zenleren.voicebible.model.Reminder
import ca.zenleren.voicebible.model.VerseRef
import ca.zenleren.voicebible.settleSettings
import ca.zenleren.voicebible.stubs.UpdateServer
import ca.zenleren.voicebible.ui.library.LibraryViewModel
import ca.zenleren.voicebible.ui.theme.VbColors
import ca.zenleren.voicebible.ui.theme.VbDecor
import ca.zenleren.voicebible.ui.theme.VoiceBibleTheme
import ca.zenleren.voicebible.ui.theme.vb
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The settings root and its pages over a real LibraryViewModel, wired as AppShell wires them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class SettingsScreensTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<VoiceBibleApp>()
    private val graph = app.graph
    private var page by mutableStateOf<String?>(null)
    private var palette: VbColors? = null
    private val leads = mutableListOf<String>()

    @Before
    fun freshSettingsAndShareRoots() {
        runBlocking { app.dataStore.edit { it.clear() } }
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @After
    fun finishSettingsWrites() = settleSettings(app)

    /** Runs the main looper and recomposes until [done] holds: the view model's work hops between IO and main. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.waitForIdle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "still waiting" }
            Thread.sleep(10)
        }
    }

    private fun stored(done: (VbSettings) -> Boolean): VbSettings {
        var s = VbSettings()
        until { s = runBlocking { graph.prefs.settings.first() }; done(s) }
        return s
    }

    /** The shell's theme (from the stored settings) around the root or the open page. */
    private fun show(first: String?): LibraryViewModel {
        val vm = LibraryViewModel(app)
        page = first
        rule.setContent { Shell(vm) }
        until { vm.state.value.coverage != null }
        return vm
    }

    @Composable
    private fun Shell(vm: LibraryViewModel) {
        val state by vm.state.collectAsState()
        val s = state.settings
        VoiceBibleTheme(darkTheme = s.darkTheme, decor = VbDecor(s.themeAccent, s.themeTexture, s.themeCandle)) {
            palette = vb
            val summary = state.coverage?.let { "${it.totalVersesRecorded} verses · ${it.reflectionCount} reflections" } ?: "nothing yet"
            val open = page
            if (open == null) SettingsScreen(state, summary, onBack = {}, onOpenSub = { page = it })
            else SettingsSubScreen(
                open, state, summary, onBack = { page = null },
                onSetReader = vm::setReaderName, onAddRecipient = vm::addRecipient, onRemoveRecipient = vm::removeRecipient,
                onSetTheme = vm::setTheme, onSetPledge = vm::setPledge, onReSetup = { leads += "setup" },
                onExport = { vm.exportArchive { file, title -> vm.shareNow(file, title) } },
                onSetVideoStyle = vm::setVideoStyle, onPreviewVoice = vm::readPreviewVoice,
                onSetNoiseSuppression = vm::setNoiseSuppression, onSetThemeAccent = vm::setThemeAccent,
                onSetThemeTexture = vm::setThemeTexture, onSetThemeCandle = vm::setThemeCandle,
                onImportArchive = vm::importArchive, onImportFolder = vm::importFolder, onScanRecordings = vm::scanForRecordings,
                onCheckUpdate = vm::checkForUpdate, onSetReminders = vm::setReminders,
                onSetAnnounceChapters = vm::setAnnounceChapters, onSetChapterBooks = vm::setChapterBooks,
                onGoAnnounce = { leads += "announce" },
            )
        }
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun theRootListsEveryPageAndOpensIt() {
        show(null)
        val marks = mapOf(
            "Pace" to "MEASURE MY PACE AGAIN", "People" to "who you send to", "Video" to "PREVIEW",
            "Appearance" to "candle glow", "Reminders" to "ADD A REMINDER", "Recording" to "noise suppression",
            "Your recordings" to "EXPORT THE ARCHIVE", "About" to "CHECK FOR AN UPDATE",
        )
        assertEquals(SETTINGS_TITLES.map { it.second }, marks.keys.toList())
        for ((key, title) in SETTINGS_TITLES) {
            rule.onNodeWithText("0 verses · 0 reflections").assertExists()
            click(title)
            rule.runOnIdle { assertEquals(key, page) }
            rule.onNodeWithText(marks.getValue(title), ignoreCase = true).assertExists()
            rule.runOnIdle { page = null }
        }
    }

    @Test
    fun peopleAppearanceAndRemindersAreStoredAndComeBack() {
        val vm = show(SettingsPages.PEOPLE)
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Anna")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(" Ben ")
        click("ADD")
        until { vm.state.value.let { it.readerName == "Anna" && it.recipients == listOf("Ben") } }
        click("Ben  ×")
        until { vm.state.value.recipients.isEmpty() }
        assertEquals("Anna", stored { it.recipients.isEmpty() }.recipient)

        rule.runOnIdle { page = SettingsPages.APPEARANCE }
        click("light"); click("crimson"); click("candle glow")
        val s = stored { !it.themeCandle }
        assertEquals(false to "crimson", s.darkTheme to s.themeAccent)
        until { palette?.isDark == false && palette?.gold == Color(0xFF96301D) && vm.state.value.settings == s }

        rule.runOnIdle { page = SettingsPages.REMINDERS }
        click("ADD A REMINDER")
        until { vm.state.value.settings.reminders.size == 1 }
        click("ADD A REMINDER")
        until { vm.state.value.settings.reminders.size == 2 }
        // The second one's days and kind change; the first stays as added.
        rule.onAllNodesWithText("Mo")[1].performScrollTo().performClick()
        until { vm.state.value.settings.reminders[1].days != Reminder.ALL_DAYS }
        rule.onAllNodesWithText("today's psalms")[1].performScrollTo().performClick()
        until { vm.state.value.settings.reminders[1].kind == Reminder.KIND_PSALMS }
        rule.onNodeWithText("Su Tu We Th Fr Sa · today's psalms").assertExists()
        rule.onAllNodesWithText("7:00")[1].performScrollTo().performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(21, 30) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val first = Reminder(1, 7, 0, Reminder.ALL_DAYS, Reminder.KIND_CONTINUE)
        val second = Reminder(2, 21, 30, Reminder.ALL_DAYS xor 0b10, Reminder.KIND_PSALMS)
        stored { it.reminders == listOf(first, second) }
        rule.onAllNodesWithText("remove")[0].performScrollTo().performClick()
        assertEquals(listOf(second), stored { it.reminders.size == 1 }.reminders)
        until { vm.state.value.settings.reminders == listOf(second) }
        rule.onNodeWithText("21:30").assertExists()
    }

    @Test
    fun paceAndRecordingStoreTheirChoicesAndLeadToSetupAndAnnounce() {
        show(SettingsPages.PACE)
        rule.onNodeWithText("140 words a minute").assertExists()
        click("20 min"); click("MEASURE MY PACE AGAIN")
        stored { it.pledgeMinutes == 20 }
        rule.runOnIdle { page = SettingsPages.RECORDING }
        click("noise suppression"); click("announce chapters"); click("The spoken announcements")
        stored { it.noiseSuppression && !it.announceChapters && !it.chapterBooks }
        rule.runOnIdle { assertEquals(listOf("setup", "announce"), leads) }
    }

    @Test
    fun exportWritesTheArchiveAndSharesIt() {
        val take = graph.clipStore.clipFile(VerseRef.parse("Psalms 23:1")).apply { parentFile?.mkdirs(); writeBytes(ByteArray(4096)) }
        runBlocking { graph.clipStore.registerClip(VerseRef.parse("Psalms 23:1"), take, 3000, 140) }
        show(SettingsPages.RECORDINGS)
        rule.onNodeWithText("1 verses · 0 reflections").assertExists()
        click("EXPORT THE ARCHIVE")
        var sent: Intent? = null
        until {
            sent = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            sent != null
        }
        val title = sent!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_SUBJECT)!!
        val zip = File(graph.clipStore.sendsDir, "$title.zip")
        assertTrue(ZipFile(zip).use { it.getEntry("clips/Psalms_23_1.m4a") != null })
    }

    @Test
    fun aboutAsksForAnUpdateAndHoldsTheAnswerForTheShellsNotice() {
        val manifest = File(app.cacheDir, "version.json")
        manifest.writeText("""{"versionCode": 999, "versionName": "9.9", "apk": "http://127.0.0.1/vb.apk", "notes": "Psalms by the day"}""")
        val server = UpdateServer.start(manifest.toPath(), 0)
        System.setProperty("voicebible.updateUrl", "http://127.0.0.1:${server.address.port}/version.json")
        try {
            val vm = show(SettingsPages.ABOUT)
            click("CHECK FOR AN UPDATE")
            until { vm.state.value.notice?.startsWith("Version 9.9 is ready") == true }
        } finally {
            System.clearProperty("voicebible.updateUrl")
            server.stop(0)
        }
    }
}
