/*
 * Renders the Read, Listen, Plan, Home and circumstance screens over a LibraryViewModel built on
 * the app's graph, and checks the text shown and the callbacks. Each test switches between screens
 * itself through snapshot-state variables. Recordings are seeded by writing clip files and
 * registering them before the view model is created, so its first load sees them. model() blocks
 * until coverage and liturgy are both loaded, since the screens read them.
 */
package ca.zenleren.voicebible.ui.library

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import ca.zenleren.voicebible.VoiceBibleApp
import ca.zenleren.voicebible.data.plan.PlanRepository
import ca.zenleren.voicebible.model.ChapterRef
import ca.zenleren.voicebible.model.VerseRef
import ca.zenleren.voicebible.pass
import ca.zenleren.voicebible.ui.listen.ListenScreen
import ca.zenleren.voicebible.ui.plan.CircumstanceDetailScreen
import ca.zenleren.voicebible.ui.plan.CircumstancesScreen
import ca.zenleren.voicebible.ui.plan.EothinaScreen
import ca.zenleren.voicebible.ui.plan.KathismataScreen
import ca.zenleren.voicebible.ui.plan.PlanScreen
import ca.zenleren.voicebible.ui.plan.PsalmListScreen
import ca.zenleren.voicebible.ui.theme.VoiceBibleTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Read, Listen and Plan screens over a real LibraryViewModel, joined as the shell joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class LibraryScreensTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<VoiceBibleApp>()

    private fun record(vararg refs: String) = runBlocking {
        refs.map(VerseRef::parse).forEach {
            // Gives each clip file 4096 zero bytes; registerClip records 3000 ms at 140 words a
            // minute, which the chapter detail shows as "kept · 3s".
            val f = app.graph.clipStore.clipFile(it).apply { parentFile?.mkdirs(); writeBytes(ByteArray(4096)) }
            app.graph.clipStore.registerClip(it, f, 3000, 140)
        }
    }

    private fun model(): LibraryViewModel = LibraryViewModel(app).also { vm ->
        val end = System.currentTimeMillis() + 20_000
        // Idling the main looper lets the view model's main-thread work go on, and check fails
        // after 20 s instead of hanging.
        while (vm.state.value.coverage == null || vm.state.value.liturgy == null) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    private fun text(t: String) = rule.onNodeWithText(t)
    /**
     * Scrolls the one scrollable node until the text is composed, for rows below the fold of lazy
     * lists.
     */
    private fun scrollTo(t: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(t))

    @Test
    fun readListsBooksBySectionAndOpensABooksChapters() {
        val vm = model()
        var book by mutableStateOf<String?>(null)
        rule.setContent {
            val s by vm.state.collectAsState()
            VoiceBibleTheme {
                val b = book
                // Opening a book both asks the view model for its chapters and switches to the
                // chapter screen.
                if (b == null) ReadScreen(s, onBook = { vm.openBook(it); book = it })
                else BookChaptersScreen(b, s, {}, {}, { _, _ -> }, { _, _ -> })
            }
        }
        text("Old Testament").assertExists()
        text("THE LAW").assertExists()
        text("Exodus").performClick()
        // Exodus has 40 chapters, so the screen is asserted only once all of them have loaded.
        pass({ vm.state.value }) { vm.state.value.chapters.size == 40 }
        text("CHOOSE A CHAPTER").assertExists()
        text("40").assertExists()
    }

    @Test
    fun chapterDetailListsVersesWithTextAndRecordedStateAndPicksARange() {
        // Recorded before the view model is made, so its counts include the clip.
        record("Genesis 1:1")
        val vm = model()
        vm.openChapter(ChapterRef("Genesis", 1))
        rule.setContent {
            val s by vm.state.collectAsState()
            VoiceBibleTheme {
                ChapterDetailScreen(ChapterRef("Genesis", 1), s, {}, {}, {}, {}, {}, {}, {}, { _, _ -> }, { _, _ -> }, { _, _ -> })
            }
        }
        pass({ vm.state.value }) { vm.state.value.verses.size == 31 }
        // One of Genesis 1's 31 verses is kept, so the next one to record is verse 2.
        text("1 OF 31 RECORDED").assertExists()
        text("In the beginning God created the heaven and the earth.").assertExists()
        text("kept · 3s").assertExists()
        text("CONTINUE AT VERSE 2").assertExists()
        // Verse picking follows the chapter picker's rules: an earlier tap becomes the start and
        // keeps the first as the end; tapping a lone start again clears it.
        text("pick verses").performClick()
        // Tapping 3 and then 1 makes the earlier verse the start and keeps 3 as the end, giving
        // 1–3.
        rule.onAllNodesWithText("3")[0].performClick()
        rule.onAllNodesWithText("1")[0].performClick()
        text("Verses 1–3 chosen.").assertExists()
        rule.onAllNodesWithText("5")[0].performClick()
        // The first tap on 5 sets a new lone start, and the second clears it again.
        rule.onAllNodesWithText("5")[0].performClick()
        text("Tap the first verse you want.").assertExists()
    }

    @Test
    fun listenListsOnlyBooksWithRecordings() {
        record("Psalms 23:1", "Psalms 23:2")
        val vm = model()
        rule.setContent { VoiceBibleTheme { ListenScreen(vm.state.collectAsState().value, {}, {}, {}) } }
        text("Psalms").assertExists()
        // Two verses recorded, both in one of Psalms' 150 chapters.
        text("2 verses · 1 of 150 chapters").assertExists()
        text("Genesis").assertDoesNotExist()
    }

    @Test
    fun planShowsTheDayAndOpensItsLists() {
        val vm = model()
        // Captured once, because today's kathisma and eothinon depend on the current day and name
        // the rows looked for below.
        val s0 = vm.state.value
        var open by mutableStateOf("plan")
        var psalms by mutableStateOf(emptyList<LibraryViewModel.PlanEntry>())
        rule.setContent {
            val s by vm.state.collectAsState()
            VoiceBibleTheme {
                when (open) {
                    "plan" -> PlanScreen(
                        s, onKathismata = { open = "kathismata" },
                        onPsalmList = { _, refs, _ -> psalms = runBlocking { refs.map { vm.psalmEntry(it) } }; open = "psalms" },
                        onEothina = { open = "eothina" }, onReadPassage = { _, _ -> }, onCircumstances = {}, onMemory = {}, onCreed = {},
                    )
                    "psalms" -> PsalmListScreen("The Six Psalms", "", psalms, { open = "plan" }, {})
                    "kathismata" -> KathismataScreen(s.liturgy!!.kathismata, s.todayKathisma.map { it.n }, { open = "plan" }, {})
                    else -> EothinaScreen(s.liturgy!!.eothina, s.eothinon?.n, { open = "plan" }, {})
                }
            }
        }
        val today = s0.todayKathisma.first()
        text("${today.label} · ${today.psalmLabel}").assertExists()
        val eothinon = s0.eothinon
        // Which line is shown depends on whether a Sunday eothinon is set.
        scrollTo(if (eothinon != null) "this Sunday · ${eothinon.label} · ${eothinon.reference}" else "eleven, read at Sunday Matins")
        scrollTo("The Nicene Creed")
        // A whole-chapter passage shows its chapter, not "null–null".
        scrollTo("Love")
        text("1 Corinthians 13").assertExists()
        // No label anywhere on the plan may contain "null".
        rule.onNodeWithText("null", substring = true).assertDoesNotExist()

        scrollTo("The Six Psalms")
        text("read at Matins · 3, 38, 63, 88, 103, 143").performClick()
        // No psalm is recorded in this test, so none of the six is in the user's voice.
        text("0 OF 6 IN YOUR VOICE").assertExists()
        text("Psalm 143").assertExists()

        open = "plan"
        scrollTo("The Kathismata")
        text("The Kathismata").performClick()
        text("Psalms 1–8  ·  Septuagint Psalms 1–8").assertExists()
        scrollTo(today.label)
        // The kathisma marked TODAY is present once its row is scrolled into view.
        rule.onAllNodesWithText("TODAY")[0].assertExists()

        open = "plan"
        scrollTo("The Resurrection Gospels")
        text("The Resurrection Gospels").performClick()
        text("Resurrection Gospel 1").assertExists()
        text("Matthew 28:16–20").assertExists()
    }

    @Test
    fun eothinaNamesThisSundayWithItsOrdinal() {
        // Snapshot state, so each new number recomposes the screen.
        var n by mutableStateOf<Int?>(1)
        rule.setContent { VoiceBibleTheme { EothinaScreen(emptyList(), n, {}, {}) } }
        // The suffixes follow English ordinals: 1st, 2nd, 3rd, then "th" from 4, and 11th rather
        // than 11st.
        for ((number, said) in listOf(1 to "1st", 2 to "2nd", 3 to "3rd", 4 to "4th", 11 to "11th")) {
            n = number
            rule.onNodeWithText("This Sunday is the $said.", substring = true).assertExists()
        }
    }

    @Test
    fun circumstancesOpenAPassageList() {
        val vm = model()
        var open by mutableStateOf<PlanRepository.Circumstance?>(null)
        rule.setContent {
            val s by vm.state.collectAsState()
            VoiceBibleTheme {
                val c = open
                if (c == null) CircumstancesScreen(s.circumstances, {}, { open = it })
                else {
                    // Resolves the circumstance's passages and maps each start's canonical
                    // reference to its preview text.
                    val entries = runBlocking { c.passages.map { vm.resolve(it) } }
                    val texts = runBlocking { entries.associate { it.start.canonical to vm.preview(it.start) } }
                    CircumstanceDetailScreen(c, entries, texts, false, {}, {}, { _, _ -> }, {})
                }
            }
        }
        text("Grief").performClick()
        text("For someone who is grieving.").assertExists()
        text("Psalm 23").assertExists()
        text("The LORD is my shepherd; I shall not want.").assertExists()
    }

    @Test
    fun homeStartsQuickReadingsAndOpensScripture() {
        val vm = model()
        val taps = mutableListOf<String>()
        rule.setContent {
            VoiceBibleTheme {
                HomeScreen(
                    vm.state.collectAsState().value, {}, {}, {}, onScripture = { taps += "scripture" }, {}, {},
                    onQuickStart = { taps += "$it min" },
                )
            }
        }
        // The "3" and "10" tiles report their minutes through onQuickStart.
        text("3").performClick()
        text("10").performClick()
        text("All sixty-six books, on the Read page").performClick()
        // Taps are recorded in the order they happened.
        assertEquals(listOf("3 min", "10 min", "scripture"), taps)
    }
}
