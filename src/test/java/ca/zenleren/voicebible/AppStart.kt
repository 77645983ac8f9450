/*
 * Boots the real MainActivity under Robolectric with native graphics on a fixed 360x640dp xxhdpi
 * screen. Before the launch it can write the wizard's settings into the app's preference store. It
 * then advances both the looper clock and real time so delayed work lands, and draws the decor
 * view into a bitmap. Finally it walks every Compose root under that view for placed text and
 * writes the bitmap as a PNG.
 */
package ca.zenleren.voicebible

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import java.util.Properties
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this host (not a test: surefire's default run leaves it out). Launches the
 * real MainActivity under Robolectric, lets the first screen settle, prints the texts it shows
 * and saves a screenshot. Run as the README says:
 *   mvn -B -q test -Dtest=AppStart [-Dstart.settings=FILE] [-Dstart.png=FILE]
 * FILE for start.settings is a properties file of what the setup wizard would store
 * (name, wpm, pledge, recipient); without it the wizard shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class AppStart {

    @Test
    fun start() {
        // This is the application object Robolectric builds for the test, so its graph's prefs are
        // the ones MainActivity reads when it is built below.
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<VoiceBibleApp>()
        // If the property is absent or blank, nothing is written and setup stays incomplete, so
        // the wizard shows. A path to a file that cannot be read throws here, before any launch.
        System.getProperty("start.settings")?.takeIf { it.isNotBlank() }?.let { path ->
            val p = Properties().apply { File(path).reader().use(::load) }
            // runBlocking makes every suspend setter finish before the activity is built, so the
            // first screen already sees the stored values.
            runBlocking {
                with(app.graph.prefs) {
                    // A missing name is stored as an empty recipient. If wpm or pledge is present,
                    // it is trimmed and must parse as an integer, or toInt throws
                    // NumberFormatException. The recipient line is added to the list only when
                    // given.
                    setRecipient(p.getProperty("name", ""))
                    p.getProperty("wpm")?.let { setMeasuredWpm(it.trim().toInt()) }
                    p.getProperty("pledge")?.let { setPledge(it.trim().toInt()) }
                    p.getProperty("recipient")?.let { addRecipient(it) }
                    // Marked complete last, after the values it gates have been written.
                    setSetupComplete(true)
                }
            }
        }
        // setup() drives create, start and resume, so the window's decor view exists and has been
        // measured before it is drawn.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Twenty rounds of 100 ms give about two seconds of looper time and two seconds of real
        // time.
        repeat(20) {
            // The app's clock moves on too, so what the first screen delays (animations, timers) comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The real sleep gives work on other threads time to post results to the main looper
            // before the next idle runs them.
            Thread.sleep(100)
        }
        val root = activity.window.decorView
        // Drawn first: the draw lays out what the last composition changed, so the texts below match the picture.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        println("── the screen shows ──")
        // Texts print one per line: roots in view-tree order, and each root's nodes depth first.
        composeRoots(root).forEach { texts(it.semanticsOwner.unmergedRootSemanticsNode).forEach(::println) }
        // An absent or blank start.png falls back to target/start.png, relative to the working
        // directory.
        val png = File(System.getProperty("start.png")?.takeIf { it.isNotBlank() } ?: "target/start.png")
        // absoluteFile gives even a bare file name a parent folder, so mkdirs has something to
        // create.
        png.absoluteFile.parentFile?.mkdirs()
        // The quality argument of 100 has no effect on PNG, which is lossless.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("── screenshot: ${png.absolutePath} (${root.width}x${root.height}) ──")
    }

    /**
     * Walks the view tree depth first and keeps every view that is a Compose root: the view itself
     * first if it is one, then each child's subtree in child order. The walk goes on past a match,
     * so a root nested inside another root's views is found too.
     */
    private fun composeRoots(v: View): List<RootForTest> =
        (if (v is RootForTest) listOf(v) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { composeRoots(g.getChildAt(it)) } } ?: emptyList())

    /** The texts of the placed nodes inside the window (bounds clipped by their ancestors); a list keeps rows it no longer places. */
    private fun texts(node: SemanticsNode): List<String> = if (!node.layoutInfo.isPlaced) emptyList() else
        (if (node.boundsInWindow.isEmpty) emptyList() else node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }) +
            node.children.flatMap(::texts)
}
