/*
 * Drives SessionViewModel through reading sessions on the real graph, with StubMediaRecorder
 * feeding the microphone and the view model's clock moved by the shared pass helper. A test opens
 * a passage, starts it and waits out the 3-second count-in. It then alternates pass(ms) with
 * advance, reflection holds, redo and stop calls. Finally it checks clip rows, reflection rows,
 * leftover temporary files and the state's phase and captions. Durations are compared with a
 * tolerance, because takes end on frame boundaries and carry a tail guard.
 */
package ca.zenleren.voicebible.ui.session

import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import ca.zenleren.voicebible.VoiceBibleApp
import ca.zenleren.voicebible.model.VerseRef
import ca.zenleren.voicebible.settleSettings
import ca.zenleren.voicebible.stubs.StubMediaRecorder
import ca.zenleren.voicebible.ui.session.SessionViewModel.Phase
import ca.zenleren.voicebible.ui.theme.VoiceBibleTheme
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Reading sessions through SessionViewModel over the real graph, the microphone hearing the stand-in's feed. The view
 * model is instrumented so that its clock (System.currentTimeMillis) is the app's clock that [pass] moves.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["ca.zenleren.voicebible.ui.session.SessionViewModel"])
class SessionTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<VoiceBibleApp>()
    private val graph = app.graph
    /**
     * JUnit builds a new test instance for each test, so each test gets its own view model.
     */
    private val vm = SessionViewModel(app)
    /**
     * Reads the current state on every access, so assertions always see the latest value.
     */
    private val s get() = vm.state.value

    /** Lets [ms] pass on the app's clock, then more in short steps until [done] (Room and DataStore answer on their own threads). */
    private fun pass(ms: Long = 0, done: () -> Boolean = { true }) {
        // The shared helper takes a state getter, so it can poll this view model's state after
        // moving the clock.
        ca.zenleren.voicebible.pass({ s }, ms, done)
    }

    @After
    fun finishSettingsWrites() = settleSettings(app)

    /** Opens Psalm 1:1–3 and starts it, waiting out the count-in. */
    private fun startPsalm1() {
        vm.openPassage(VerseRef.parse("Psalms 1:1"), VerseRef.parse("Psalms 1:3"))
        // The passage scope loads asynchronously and must be present before start.
        pass { s.scope != null }
        vm.start()
        // Three seconds on the app clock covers the count-in; the wait then holds until recording
        // begins.
        pass(3_000) { s.phase == Phase.RECORDING }
    }

    private fun clip(ref: String) = runBlocking { graph.db.clips().byRef(ref) }
    /**
     * Scratch takes live under clips/tmp; a missing folder reads as empty. The tests require it to
     * be empty once a session finishes.
     */
    private val tmp get() = File(graph.clipStore.clipsDir, "tmp").listFiles().orEmpty().toList()

    /** A clip's length, to within a frame or two and the tail guard. */
    private fun assertNear(ms: Long, ref: String) = assertEquals(ms.toDouble(), clip(ref)!!.durationMs.toDouble(), 300.0)

    @Test
    fun psalm1ReadVerseByVerseWithAReflectionIsKept() {
        startPsalm1()
        assertEquals("Psalm 1:1–3", s.title)
        pass(4_000); vm.advance()
        // Verse 2 runs for 2 s before the reflection hold begins, which is what ends its take.
        pass(2_000); vm.holdReflection()
        // Releasing the hold keeps the reflection and pauses at a choice instead of recording on.
        pass(1_500); vm.releaseReflection()
        assertEquals(Phase.CHOICE to SessionViewModel.ChoiceReason.REFLECTION_KEPT, s.phase to s.choiceReason)
        vm.advance()
        pass(3_000); vm.advance()
        pass { s.phase == Phase.COMPLETE }

        // The summary shows recordedMs in whole seconds, so the expected text is built from the
        // same value.
        assertEquals("3 verses · ${s.recordedMs / 1000} sec · 1 reflection", s.keptSummary)
        // The second verse ends where the reflection began.
        assertNear(4_000, "Psalms 1:1"); assertNear(2_000, "Psalms 1:2"); assertNear(3_000, "Psalms 1:3")
        val refl = runBlocking { graph.db.reflections().all() }.single()
        // The reflection is filed after verse 2 as that verse's first reflection.
        assertEquals("Psalms 1:2" to 1, refl.afterRef to refl.ordinal)
        assertEquals(1_500.0, refl.durationMs.toDouble(), 100.0)
        // No scratch files remain after completion.
        assertEquals(emptyList<File>(), tmp)
    }

    @Test
    fun twoReflectionsAfterOneVerseKeepTwoFiles() {
        startPsalm1()
        // Each round holds and releases a reflection after the same verse, then reads that verse
        // again for 3 s.
        repeat(2) {
            pass(1_000); vm.holdReflection()
            pass(1_000); vm.releaseReflection()
            vm.readVerseAgain()
            pass(3_000)
        }
        vm.stop()
        // Stop saves in the background, so the test waits until the SAVING phase ends.
        pass { s.phase != Phase.SAVING }
        val rows = runBlocking { graph.db.reflections().all() }.sortedBy { it.ordinal }
        assertEquals(listOf(1, 2), rows.map { it.ordinal })
        // Two distinct files exist, one per reflection.
        assertEquals(2, rows.map { it.path }.toSet().count { File(it).exists() })
        // No verse was kept, so Stop goes back to the start panel.
        assertEquals(2 to Phase.IDLE, s.reflectionsKept to s.phase)
    }

    @Test
    fun redoVerseAndRedoChapter() {
        startPsalm1()
        // Verse 1 is kept at 2 s.
        pass(2_000); vm.advance()
        // Redo while recording counts the same verse in again and drops the take so far.
        pass(5_000); vm.restartVerse()
        assertEquals(Phase.COUNT_IN to 1, s.phase to s.cursor)
        // After the count-in, 1 s of verse 2 is kept before advancing.
        pass(3_000); pass(1_000); vm.advance()
        // Redo twice: the second, while counting in, steps back to the verse before and drops it.
        vm.restartVerse(); vm.restartVerse()
        assertEquals(Phase.COUNT_IN to 1, s.phase to s.cursor)
        // Verse 2 is retaken at 1.5 s, replacing the earlier 1 s take.
        pass(3_000); pass(1_500); vm.advance()
        pass(2_000); vm.advance()
        pass { s.phase == Phase.COMPLETE }
        assertNear(2_000, "Psalms 1:1"); assertNear(1_500, "Psalms 1:2"); assertNear(2_000, "Psalms 1:3")

        // The whole chapter again: a fresh take from verse 1, the abandoned one discarded.
        vm.start(0)
        pass(3_000); pass(1_000); vm.advance()
        // Restarting the chapter mid-verse returns the cursor to 0 at once; recording resumes
        // after a fresh count-in.
        pass(500); vm.restartChapter()
        assertEquals(0, s.cursor)
        pass { s.phase == Phase.RECORDING }
        pass(1_000); vm.advance()
        pass(1_000); vm.advance()
        pass(2_500); vm.advance()
        pass { s.phase == Phase.COMPLETE }
        // takeNo 2 shows that the new verse 1 replaced the first session's take.
        assertEquals(2, clip("Psalms 1:1")!!.takeNo)
        assertNear(1_000, "Psalms 1:1"); assertNear(2_500, "Psalms 1:3")
        assertEquals(emptyList<File>(), tmp)
    }

    @Test
    fun stoppedPartWayKeepsWhatWasRead() {
        startPsalm1()
        pass(2_000); vm.advance()
        pass(1_000); vm.stop()
        // Stop saves in the background; waiting until SAVING ends lets the phase settle.
        pass { s.phase != Phase.SAVING }
        assertEquals(Phase.COMPLETE, s.phase)
        assertTrue(s.keptSummary, s.keptSummary.startsWith("1 verse · "))
        // The completed verse is kept and playable, while the verse cut off by stop is not kept.
        assertTrue(clip("Psalms 1:1")!!.isPlayable)
        assertNull(clip("Psalms 1:2"))
        // Reading resumes at the verse that was under way.
        pass { runBlocking { graph.prefs.settings.first().cursorRef } == "Psalms 1:2" }
    }

    @Test
    fun captionCountsPositionAndKeptVersesOfARangeStartingMidChapter() {
        rule.setContent {
            val st by vm.state.collectAsState()
            // The ring tap maps to advance and the count-in digit to skipCountIn; the remaining
            // callbacks are unused here.
            VoiceBibleTheme { SessionScreen(st, vm::advance, vm::skipCountIn, {}, {}, {}, {}, {}, {}, {}, {}) }
        }
        vm.openPassage(VerseRef.parse("Numbers 6:24"), VerseRef.parse("Numbers 6:26"))
        pass { s.scope != null }
        vm.start()
        // The ring skips the count-in, then advances the verse.
        rule.onNodeWithText("3").performClick()
        assertEquals(Phase.RECORDING, s.phase)
        // Position is counted within the range, so Numbers 6:24 is verse 1 of 3.
        rule.onNodeWithText("verse 1 of 3 · 0 kept").assertExists()
        pass(2_000); rule.onNodeWithText("→").performClick()
        pass(2_000); rule.onNodeWithText("→").performClick()
        rule.onNodeWithText("verse 3 of 3 · 2 kept").assertExists()
        // Redo twice steps back and drops verse 2's take; the chapter restart drops the rest.
        vm.restartVerse(); vm.restartVerse()
        rule.onNodeWithText("verse 2 of 3 · 1 kept").assertExists()
        vm.restartChapter()
        rule.onNodeWithText("verse 1 of 3 · 0 kept").assertExists()
    }

    @Test
    fun keepAndGoOnAfterASilenceRecordsTheNextVerse() {
        startPsalm1()
        // The stub's quiet flag is static and shared, so it is reset in finally.
        StubMediaRecorder.quiet = true
        try {
            // Just over 20 s of silence raises the choice panel with the SILENCE reason.
            pass(20_100) { s.phase == Phase.CHOICE }
            assertEquals(SessionViewModel.ChoiceReason.SILENCE, s.choiceReason)
            // Advancing here keeps the take and moves on to the next verse.
            vm.advance()
            // Still quiet, as before the reader speaks: the next verse's silence counts from zero.
            pass(1_000)
            // After one more quiet second, recording continues at cursor 1 rather than stopping
            // again.
            assertEquals(Phase.RECORDING to 1, s.phase to s.cursor)
        } finally {
            StubMediaRecorder.quiet = false
        }
    }

    @Test
    fun envelopeNoteRecordedThenDiscarded() {
        // The envelope note needs no open passage.
        vm.holdEnvelope()
        assertTrue(s.holdingEnvelope)
        pass(2_500); vm.releaseEnvelope()
        assertTrue(s.hasEnvelope)
        // Because the clock is the app's, the held 2500 ms is measured exactly.
        assertEquals(2_500L, s.envelopeMs)
        val note = graph.clipStore.envelopeFile()
        // The note is written to the store's envelope file.
        assertTrue(note.length() > 0)
        vm.discardEnvelope()
        assertFalse(s.hasEnvelope)
        // Discarding deletes the file as well as clearing the flag.
        assertFalse(note.exists())
    }
}
