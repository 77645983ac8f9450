/*
 * Drives AnnounceViewModel over the app's graph in two ways. The first test records one sitting of
 * announcement words and checks that they are cut, stored and joined into a preview whose length
 * matches the parts. The second renders AnnounceScreen wired to the view model's methods and works
 * its rows by clicking. Both step time and wait on state through the package-level pass helper.
 */
package ca.zenleren.voicebible.ui.announce

import android.media.MediaMetadataRetriever
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import ca.zenleren.voicebible.VoiceBibleApp
import ca.zenleren.voicebible.ui.theme.VoiceBibleTheme
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The announcement words through AnnounceViewModel over the real graph and the microphone stand-in. */
@RunWith(RobolectricTestRunner::class)
class AnnounceTest {
    private val app = ApplicationProvider.getApplicationContext<VoiceBibleApp>()
    private val vm = AnnounceViewModel(app)
    /**
     * A getter, so every condition passed to pass reads the latest state rather than a snapshot.
     */
    private val s get() = vm.state.value

    /**
     * Hands this view model's state to the shared pass along with a duration and the condition to
     * wait for.
     */
    private fun pass(ms: Long = 0, done: () -> Boolean = { true }) {
        ca.zenleren.voicebible.pass({ s }, ms, done)
    }

    @Test
    fun wordsOfOneSittingAreCutStoredAndJoinedIntoThePreview() {
        pass { s.loaded }
        val words = listOf("psalms", "chapter", "23", "verses", "1", "to", "6")
        vm.startRun()
        for (w in words) {
            // Each word is looked up by slug in the term list, so the order of the list doesn't
            // matter.
            vm.select(s.terms.indexOfFirst { it.slug == w })
            // One second of recording per word before moving to the next.
            pass(1_000); vm.advance()
        }
        vm.finishRun()
        // A view model opened while this one still cuts the sitting leaves the run to it.
        val runs = File(app.filesDir, "announce-runs")
        // Waits while the sitting's audio is still in announce-runs, then checks that a second
        // view model's recoverRuns takes nothing, because the run still belongs to this one.
        pass { runs.listFiles().orEmpty().any { it.name.endsWith(".m4a") } }
        assertEquals(0, AnnounceViewModel(app).recoverRuns())
        pass { !s.saving }
        assertEquals("kept 7 words", s.message)
        assertEquals(words.toSet(), s.recorded)
        assertTrue(words.all { vm.store.has(it) })
        // Once the words are saved, the run directory is left empty.
        assertEquals(emptyList<File>(), runs.listFiles().orEmpty().toList())

        vm.preview()
        pass { s.previewing }
        val joined = MediaMetadataRetriever().run {
            setDataSource(File(app.cacheDir, "announce/preview.m4a").path)
            extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
        }
        val parts = runBlocking { vm.store.durationMs(words) }
        // The joined preview must last as long as its parts together, within 300 ms.
        assertEquals(parts.toDouble(), joined.toDouble(), 300.0)
    }
}

/** The announcement screen's word rows over the view model. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class AnnounceScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Lazy, so the view model is built only after the rule has created the activity.
     */
    private val vm by lazy { AnnounceViewModel(rule.activity.application) }
    private val s get() = vm.state.value

    private fun pass(ms: Long = 0, done: () -> Boolean = { true }) {
        ca.zenleren.voicebible.pass({ s }, ms, done)
        // Waiting for Compose to go idle lets the screen recompose before the next node lookup.
        rule.waitForIdle()
    }

    @Test
    fun recordedRowsOfferHearAgainAndDeleteBetweenSittings() {
        rule.setContent {
            val state by vm.state.collectAsState()
            VoiceBibleTheme {
                AnnounceScreen(
                    state, onBack = {}, onSelect = vm::select, onStart = vm::startRun, onAdvance = vm::advance,
                    onAgain = vm::again, onStepBack = vm::back, onSkip = vm::skip, onFinish = vm::finishRun,
                    onPlay = vm::play, onStopPlayback = vm::stopPlayback, onPreview = vm::preview,
                    onDismissMessage = vm::clearMessage, onRerecord = vm::rerecord, onDelete = vm::delete,
                )
            }
        }
        pass { s.loaded }
        // Starting at "chapter", one advance moves to "verse", and finishing saves both words.
        rule.onNodeWithText("START AT “CHAPTER”").performClick()
        pass(1_000); rule.onNodeWithText("→").performClick()
        pass(1_000); rule.onNodeWithText("DONE FOR NOW").performClick()
        pass { !s.saving }
        assertEquals(setOf("chapter", "verse"), s.recorded)

        // The list follows the cursor; back at the first word both rows show. Only the word being played offers to stop.
        vm.select(0); pass()
        // The first "hear" belongs to the "chapter" row.
        rule.onAllNodesWithText("hear").onFirst().performClick()
        assertEquals("chapter", s.playing)
        rule.onNodeWithText("stop").assertExists()
        rule.onNodeWithText("hear").assertExists()
        // "again" on the last row moves the cursor to "verse", which the start button's label then
        // names.
        rule.onAllNodesWithText("again").onLast().performClick()
        rule.onNodeWithText("START AT “VERSE”").assertExists()
        // Deleting the last row removes only the "verse" recording.
        rule.onAllNodesWithText("delete").onLast().performClick()
        assertEquals(setOf("chapter"), s.recorded)
    }
}
