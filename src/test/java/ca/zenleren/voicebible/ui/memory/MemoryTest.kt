/*
 * Runs the memory trainer and memory list Compose screens under Robolectric in a fixed 400 by 1000
 * dp window, using a real MemoryViewModel over the app graph. passage() records two verses through
 * MemoRecorder and stores a MemoryPassage at stage 1 with dueAt 1, so it is due immediately. The
 * trainer test taps through every mode and grades, then checks that the stored due date moved by
 * about a day. waitFor mixes real sleeps, main-looper time and Compose idling because loading and
 * playback cross threads.
 */
package ca.zenleren.voicebible.ui.memory

import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ca.zenleren.voicebible.VoiceBibleApp
import ca.zenleren.voicebible.audio.MemoRecorder
import ca.zenleren.voicebible.data.db.MemoryPassage
import ca.zenleren.voicebible.data.memory.MemoryScheduler
import ca.zenleren.voicebible.model.VerseRef
import ca.zenleren.voicebible.ui.theme.VoiceBibleTheme
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The memory trainer and list screens over MemoryViewModel and the real graph. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class MemoryTest {
    /**
     * An activity rule, because the app instance is taken from the activity's application.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app get() = rule.activity.application as VoiceBibleApp
    private val day = MemoryScheduler.DAY_MS

    /** Psalm 23:1–2, both verses read aloud through the microphone stand-in, due now. */
    private fun passage(): MemoryPassage = runBlocking {
        val store = app.graph.clipStore
        for (ref in listOf("Psalms 23:1", "Psalms 23:2")) {
            val f = store.clipFile(VerseRef.parse(ref))
            // The recorder runs for two seconds so the clip file holds real audio; the registered
            // duration is passed separately as 2000 ms.
            MemoRecorder(app).run { start(f); SystemClock.sleep(2_000); stop(0) }
            store.registerClip(VerseRef.parse(ref), f, 2_000, 140)
        }
        // upsert returns the generated id, and reading the row back yields a passage carrying that
        // id.
        val id = app.graph.db.memory().upsert(
            MemoryPassage(startRef = "Psalms 23:1", endRef = "Psalms 23:2", label = "Psalm 23:1–2", stage = 1, dueAt = 1),
        )
        app.graph.db.memory().byId(id)!!
    }

    private fun waitFor(done: () -> Boolean) {
        // The deadline is ten seconds, expressed in nanoseconds.
        val end = System.nanoTime() + 10_000_000_000
        while (!done()) {
            check(System.nanoTime() < end) { "timed out" }
            // Each step lets background threads run, advances the main looper by 20 ms and settles
            // Compose before checking again.
            Thread.sleep(2); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); rule.waitForIdle()
        }
    }

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    @Test
    fun passageClimbsTheStagesAndGradingMovesItsDueDate() {
        val p = passage()
        val vm = MemoryViewModel(app)
        var graded = false
        rule.setContent {
            val state by vm.state.collectAsState()
            VoiceBibleTheme {
                MemoryTrainerScreen(
                    state, onBack = {}, onStage = vm::setStage, onPlayAll = vm::playAll, onPlayLine = { vm.playLine() },
                    onEcho = vm::echoCurrent, onNext = vm::next, onPrevious = vm::previous, onReveal = vm::revealLine,
                    onNextFadeRound = vm::nextFadeRound, onPeek = vm::peek,
                    onGrade = { vm.grade(it) { graded = true } }, onRecord = {},
                )
            }
        }
        // Loaded after setContent, so the screen observes the passage arriving.
        vm.load(p.id)
        waitFor { vm.state.value.passage != null }
        // A passage at stage 1 opens on the hearing step.
        rule.onNodeWithText("I HAVE HEARD IT").assertExists()

        // Echo: the button starts the echo, and after the clip the gap to say it back opens.
        tap("Echo")
        tap("PLAY, THEN ECHO")
        // echoTotalMs turns positive only after the clip has played and the gap for speaking it
        // back has been sized.
        waitFor { vm.state.value.echoTotalMs > 0 }
        rule.onNodeWithText("YOUR TURN…").assertExists()
        tap("NEXT VERSE")

        // Recall: the opening words, then the whole verse.
        tap("Recall")
        rule.onNodeWithText("The LORD …").assertExists()
        tap("REVEAL")
        rule.onNodeWithText("The LORD is my shepherd; I shall not want.").assertExists()

        // From the heart: the reference alone, then the passage revealed.
        tap("From")
        tap("REVEAL")
        rule.onNodeWithText("He maketh me to lie down in green pastures: he leadeth me beside the still waters.").assertExists()

        // Trace: each word fades on its own; a tap on a faded word brings it back.
        tap("Trace")
        rule.onNodeWithText("The").assertExists()
        // A faded word shows its first letter followed by underscores; tapping it restores the
        // full word.
        tap("s_______;")
        rule.onNodeWithText("shepherd;").assertExists()
        tap("FADE MORE"); tap("FADE MORE"); tap("DONE")

        tap("GOT IT")
        waitFor { graded }
        val stored = runBlocking { app.graph.db.memory().byId(p.id)!! }
        // Adding half a day before dividing rounds to the nearest whole day, so a due date 23h59m
        // ahead gives (0.999 + 0.5) days, which rounds down to 1.
        assertEquals(1, (stored.dueAt - System.currentTimeMillis() + day / 2) / day)
    }

    @Test
    fun listRowsTellStageAndDueDay() {
        val p = passage()
        val now = System.currentTimeMillis()
        // Due a moment ago, graded GOT IT a minute ago, due in 3 days, and overdue by 2 days.
        val rows = listOf(now - 1_000 to 1, now + day - 60_000 to 2, now + 3 * day - 60_000 to 3, now - 2 * day - 60_000 to 4)
            .map { (dueAt, stage) -> p.copy(id = stage.toLong(), stage = stage, dueAt = dueAt) }
        rule.setContent { VoiceBibleTheme { MemoryListScreen(rows, onBack = {}, onOpen = {}, onRemove = {}) } }
        // The header counts the rows that are due, which is fewer than the four listed.
        rule.onNodeWithText("2 DUE TODAY").assertExists()
        // Stages 1 to 4 show as Hear, Echo, Trace and Recall, each with its due phrasing.
        for (meta in listOf("Hear it · due today", "Echo it · due tomorrow", "Trace it · due in 3 days", "Recall it · overdue by 2 days")) {
            rule.onNodeWithText(meta).assertExists()
        }
    }
}
