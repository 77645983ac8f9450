/*
 * Drives the real MainActivity through the Compose test rule. Each test clears the settings store,
 * optionally marks setup complete, and launches the activity. Every tap first waits for its text
 * to appear, so the helpers only act on nodes that have rendered. After every test, settleSettings
 * lets any settings write the app began on the main looper finish, so a pending edit does not
 * stall later tests in the same JVM.
 */
package ca.zenleren.voicebible

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ca.zenleren.voicebible.data.prefs.dataStore
import ca.zenleren.voicebible.model.VerseRef
import ca.zenleren.voicebible.ui.library.LibraryViewModel
import ca.zenleren.voicebible.ui.session.SessionViewModel
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The real MainActivity over the real graph: its shell's setup, tabs, pushed screens and sessions. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class MainActivityTest {
    /**
     * The empty rule sets no content of its own; it finds the compositions of whatever activity
     * ActivityScenario launches.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * The same application object, and so the same graph and settings store, serves every launch
     * in this class.
     */
    private val app = ApplicationProvider.getApplicationContext<VoiceBibleApp>()

    /** Starts MainActivity on fresh settings, past the wizard when [setUp]. */
    private fun launch(setUp: Boolean = true, intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> {
        // Clearing first makes each launch start from defaults, whatever an earlier test stored.
        // The setup flag is written inside runBlocking, so it is in place before the activity
        // reads it.
        runBlocking { app.dataStore.edit { it.clear() }; if (setUp) app.graph.prefs.setSetupComplete(true) }
        // The default intent is a plain launch. A test passes its own intent, with an action and
        // extras, to open a particular screen.
        return ActivityScenario.launch<MainActivity>(intent)
    }

    /**
     * JUnit runs this after every test, including one that failed.
     */
    @After
    fun finishSettingsWrites() = settleSettings(app)

    /**
     * Polls for up to 10 s until at least one node holds the text, matched as a substring by
     * default. waitUntil throws if the time runs out.
     */
    private fun shows(text: String, substring: Boolean = true) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    /**
     * onNodeWithText matches the whole text, unlike the wait before it, and fails if more than one
     * node matches. The label must therefore be unique on screen.
     */
    private fun tap(text: String) = shows(text).also { rule.onNodeWithText(text).performClick() }

    /** Taps the first node that reads just [text], once the view model's list has brought one. */
    private fun tapFirst(text: String) = shows(text, substring = false).also { rule.onAllNodesWithText(text)[0].performClick() }

    @Test
    fun wizardCompletionStoresTheSettingsAndShowsHome() {
        // The wizard shows because setup is left incomplete.
        launch(setUp = false)
        // In tree order, the first text field's input becomes the stored recipient and the
        // second's goes into the recipients list, as the assertion below checks.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Anna")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("Ben")
        // Each tap waits for its label, so this line also checks that the wizard's steps arrive in
        // this order.
        tap("BEGIN"); tap("skip — use an average pace"); tap("20 min"); tap("ENTER")
        shows("QUICK START")
        // Reads the stored settings straight from prefs, once Home shows.
        val s = runBlocking { app.graph.prefs.settings.first() }
        // The fields are packed into one list, so a single failure reports every field that
        // differs.
        assertEquals(listOf(true, "Anna", 20, listOf("Ben")), listOf(s.setupComplete, s.recipient, s.pledgeMinutes, s.recipients))
    }

    @Test
    fun eachTabOpensAndBackLeavesAPushedScreen() {
        val scenario = launch()
        // Each tab is checked by one text that only its own screen shows.
        tap("READ"); shows("Old Testament")
        tap("PLAN"); shows("The Plan")
        tap("LISTEN"); shows("Nothing yet. The first psalm")
        tap("HOME"); shows("QUICK START")
        tap("READ"); tap("Genesis"); shows("CHOOSE A CHAPTER")
        // While a pushed screen is on top the tab labels are gone, so the LISTEN tab no longer
        // exists in the tree.
        rule.onNodeWithText("LISTEN").assertDoesNotExist()
        // Back is sent through the activity's dispatcher on its own thread, as the system back
        // button would send it.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        shows("Old Testament"); rule.onNodeWithText("LISTEN").assertExists()
    }

    @Test
    fun aReadIntentOpensThatReadingsSession() {
        // The action and the two extras name the reading's first and last verse.
        launch(intent = Intent("ca.zenleren.voicebible.READ").setClass(app, MainActivity::class.java)
            .putExtra("reading_start", "Psalms 23:1").putExtra("reading_end", "Psalms 23:6"))
        // The whole psalm, named as such, waits to begin.
        shows("6 verses · "); rule.onNodeWithText("Psalm 23").assertExists(); rule.onNodeWithText("BEGIN").assertExists()
    }

    @Test
    fun aQuickStartFromHomeAndAVerseRangeFromAChapterOpenRecordingSessions() {
        val scenario = launch()
        // A quick start from Home reaches Genesis 1:1. NOT NOW leaves that screen before the
        // chapter route is tried.
        tap("1"); shows("Genesis 1:1"); tap("NOT NOW")
        // tapFirst is needed because more than one node reads exactly 1 once the chapter grid
        // shows.
        tap("READ"); tap("Genesis"); tapFirst("1")
        // The end verse is tapped before the start verse, yet the button below reads 1–3.
        tap("pick verses"); tapFirst("3"); tapFirst("1")
        tap("READ VERSES 1–3"); shows("Genesis 1:1–3"); shows("3 verses"); tap("BEGIN")
        var session: SessionViewModel? = null
        // Taken from the activity's own ViewModel store, so this is the instance the session
        // screen drives.
        scenario.onActivity { session = ViewModelProvider(it)[SessionViewModel::class.java] }
        // Moves the looper clock on four seconds, so timed steps after BEGIN can come due before
        // polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // Polls until the phase is RECORDING, and reports the last state on a time-out.
        pass({ session!!.state.value }) { session!!.state.value.phase == SessionViewModel.Phase.RECORDING }
    }

    @Test
    fun forgetTakesAPassageOffTheMemoryList() {
        val scenario = launch()
        // Adds the passage through the activity's library view model rather than through screens;
        // start and end are the same verse.
        scenario.onActivity { ViewModelProvider(it)[LibraryViewModel::class.java].addToMemory(VerseRef.parse("John 3:16"), VerseRef.parse("John 3:16"), "John 3:16") }
        // The label matches as a whole, so its trailing ">" is part of the text.
        tap("MEMORY · VERSES YOU KEEP >"); shows("John 3:16")
        tap("forget")
        shows("Nothing here yet.")
    }

    @Test
    fun settingsRecordingLeadsToAnnounce() {
        launch()
        shows("FOR THOSE WHO COME AFTER")
        // The gear has no text: it ends Home's top row.
        val row = rule.onNodeWithText("FOR THOSE WHO COME AFTER").fetchSemanticsNode().boundsInRoot
        // Clicks 40 dp in from the root's right edge, at the height of that row's centre. Inside
        // performTouchInput, width is in pixels and toPx converts the dp.
        rule.onRoot().performTouchInput { click(Offset(width - 40.dp.toPx(), row.center.y)) }
        tap("Recording"); tap("The spoken announcements")
        shows("Say the reference")
    }
}
