/*
 * Renders the shared Compose components in a plain Application and checks what they show and
 * report. PrimaryButton shows upper-cased labels and ignores taps when disabled. HoldPad reports
 * press and release from raw touch, and a disabled pad reports nothing. ChapterMosaic's cell
 * colours are read back from a legacy-graphics shadow canvas. VideoStyleEditor returns each edit
 * through a state variable, which feeds it back in.
 */
package ca.zenleren.voicebible.ui.components

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import ca.zenleren.voicebible.data.prefs.VideoStyleChoice
import ca.zenleren.voicebible.ui.theme.VbColors
import ca.zenleren.voicebible.ui.theme.VbDarkColors
import ca.zenleren.voicebible.ui.theme.VoiceBibleTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h1000dp")
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class ComponentsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun buttonAndRowShowTheirLines() {
        var taps = 0
        rule.setContent {
            VoiceBibleTheme {
                Column {
                    PrimaryButton("read", subLabel = "3 verses", onClick = { taps++ })
                    PrimaryButton("send", enabled = false, onClick = { taps += 10 })
                    ListRow("Genesis 1", meta = "31 verses")
                }
            }
        }
        rule.onNodeWithText("3 verses").assertExists()
        rule.onNodeWithText("Genesis 1").assertExists()
        rule.onNodeWithText("31 verses").assertExists()
        // Labels are shown upper-cased, so the buttons are found as READ and SEND.
        rule.onNodeWithText("READ").performClick()
        rule.onNodeWithText("SEND").performClick()
        // Only the enabled button counts: one tap, not eleven.
        rule.runOnIdle { assertEquals(1, taps) }
    }

    @Test
    fun holdPadReportsPressThenRelease() {
        val events = mutableListOf<String>()
        rule.setContent {
            VoiceBibleTheme {
                Column {
                    HoldPad("hold", "kept after this verse", accent = true, enabled = true,
                        onPress = { events += "press" }, onRelease = { events += "release" })
                    HoldPad("off", "disabled", accent = false, enabled = false,
                        onPress = { events += "off" }, onRelease = { events += "off" })
                }
            }
        }
        // A down with no up must report a press alone.
        rule.onNodeWithText("HOLD").performTouchInput { down(center) }
        rule.runOnIdle { assertEquals(listOf("press"), events) }
        rule.onNodeWithText("HOLD").performTouchInput { up() }
        rule.onNodeWithText("OFF").performClick()
        rule.runOnIdle { assertEquals(listOf("press", "release"), events) }
    }

    @Test
    fun mosaicDrawsCompletePartialAndEmptyCells() {
        rule.setContent { VoiceBibleTheme { ChapterMosaic(listOf(2, 1, 0)) } }
        rule.waitForIdle()
        val canvas = Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888))
        rule.runOnUiThread { rule.activity.window.decorView.draw(canvas) }
        val shadow = shadowOf(canvas)
        // Collects the paint colour of every rectangle drawn, in drawing order.
        val colors = (0 until shadow.rectPaintHistoryCount).map { shadow.getDrawnRect(it).paint.color }
        val expected = listOf(VbDarkColors.gold, VbColors.GoldWashActive, VbDarkColors.faint)
        // The last three rectangles are the cells: 2 draws gold, 1 the active gold wash and 0 the
        // faint colour.
        assertEquals(expected.map { it.toArgb() }, colors.takeLast(3))
    }

    @Test
    fun colorSwatchKeepsEditsMadeSinceFirstComposition() {
        // The choice is held in snapshot state, so the editor recomposes with each edit it
        // reports.
        var choice by mutableStateOf(VideoStyleChoice())
        rule.setContent { VoiceBibleTheme { VideoStyleEditor(choice, onChoice = { choice = it }) } }
        // The background swatches stand in a row one spacing below their kicker; the second is #0F1115.
        val kicker = rule.onNodeWithText("BACKGROUND").fetchSemanticsNode().boundsInRoot
        // The swatch's offset from the kicker's bottom-left corner, given in dp and turned into
        // pixels for this density.
        val (x, y) = rule.density.run { (17.dp + 38.6f.dp).toPx() to (13.8f.dp + 17.dp).toPx() }
        val tapSwatch = { rule.onRoot().performTouchInput { click(Offset(kicker.left + x, kicker.bottom + y)) } }
        tapSwatch()
        rule.onNodeWithText("scrolling up–down").performClick()
        // A second swatch tap after the transition change must keep "rise" while setting the
        // background.
        tapSwatch()
        rule.runOnIdle {
            assertEquals("#0F1115", choice.background)
            assertEquals("rise", choice.transition)
        }
    }
}
