package ca.zenleren.voicebible.ui.setup

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ca.zenleren.voicebible.ui.theme.VoiceBibleTheme
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The first-run wizard, walked through. */
@RunWith(RobolectricTestRunner::class)
// Instrumented, so the wizard's clock (System.currentTimeMillis) is Robolectric's, which the test moves.
@Config(application = Application::class, qualifiers = "w400dp-h1000dp", instrumentedPackages = ["ca.zenleren.voicebible.ui.setup"])
class SetupTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    @Test
    fun wizardWalkedThroughGivesNameCalibratedPacePledgeAndRecipient() {
        var done: List<Any?>? = null
        rule.setContent { VoiceBibleTheme { SetupScreen(onDone = { n, wpm, min, to -> done = listOf(n, wpm, min, to) }) } }
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(" Ann ")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("Ben")
        tap("BEGIN")

        rule.onNodeWithText("81 words").assertExists()
        tap("START READING")
        // The wizard's timer starts, 34 s pass by the clock, then its next tick shows them.
        val main = shadowOf(Looper.getMainLooper())
        main.idle(); rule.mainClock.advanceTimeBy(100)
        main.idleFor(Duration.ofSeconds(34)); rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText("0:34").assertExists()
        tap("STOP — I HAVE FINISHED")

        // 81 words in 34 s.
        rule.onNodeWithText("143").assertExists()
        tap("20 min")
        rule.onNodeWithText("${143 * 20} words").assertExists()
        tap("ENTER")
        assertEquals(listOf("Ann", 143, 20, "Ben"), done)
    }
}
