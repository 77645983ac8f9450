/*
 * Hosts the app in a single Compose activity. It turns a "READ" intent into a pending reading,
 * runs startup maintenance, asks for microphone access, and wraps the app shell in a theme built
 * from stored settings. A reading arrives through onCreate or onNewIntent, is held in a Compose
 * state field, goes to AppShell, and is cleared when AppShell reports it consumed. Settings come
 * from graph.prefs. The first-run setup callback writes its answers back to prefs and calls
 * setSetupComplete last, after the other values.
 */
package ca.zenleren.voicebible

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import ca.zenleren.voicebible.data.prefs.VbSettings
import ca.zenleren.voicebible.model.VerseRef
import ca.zenleren.voicebible.notify.ReminderScheduler
import ca.zenleren.voicebible.ui.AppShell
import ca.zenleren.voicebible.ui.PendingReading
import ca.zenleren.voicebible.ui.theme.CandleGlowOverlay
import ca.zenleren.voicebible.ui.theme.VbDecor
import ca.zenleren.voicebible.ui.theme.VoiceBibleTheme
import ca.zenleren.voicebible.ui.theme.vb
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Held as Compose state, so a reading delivered by onNewIntent while the UI is showing causes
     * recomposition and reaches AppShell.
     */
    private val pendingReading = mutableStateOf<PendingReading?>(null)

    /**
     * Returns null unless the action matches and reading_start parses. A missing or unparsable
     * reading_end falls back to start, so an intent carrying only a start becomes the one-verse
     * range start..start.
     */
    private fun parseReadingIntent(intent: Intent?): PendingReading? {
        if (intent?.action != "ca.zenleren.voicebible.READ") return null
        val startStr = intent.getStringExtra("reading_start") ?: return null
        val start = VerseRef.parseOrNull(startStr) ?: return null
        val end = intent.getStringExtra("reading_end")?.let(VerseRef::parseOrNull) ?: start
        return PendingReading(
            start = start,
            end = end,
            title = intent.getStringExtra("reading_title"),
            wholeChapter = intent.getBooleanExtra("reading_whole_chapter", false)
        )
    }

    /**
     * Only a parsable reading replaces the pending one, so an unrelated intent leaves any
     * unconsumed reading in place.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        parseReadingIntent(intent)?.let { pendingReading.value = it }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Parsed before setContent, so the first composition already sees the reading.
        parseReadingIntent(intent)?.let { pendingReading.value = it }

        val graph = (application as VoiceBibleApp).graph
        setContent {
            // On launch: reconcile stored clips and close orphaned sessions.
            LaunchedEffect(Unit) {
                // Each maintenance step is wrapped on its own, so a failure in one does not skip
                // the steps after it.
                runCatching { graph.clipStore.reconcile() }
                runCatching { graph.db.sessions().closeOrphans(System.currentTimeMillis()) }
                // Re-arm the saved reminders.
                runCatching {
                    // first() takes a single settings snapshot rather than observing, so reminders
                    // are re-armed once when this content first composes, not on every later
                    // settings change.
                    val s = graph.prefs.settings.first()
                    ReminderScheduler.scheduleAll(applicationContext, s.reminders)
                }
            }
            // Until prefs emits, the defaults from VbSettings() apply, so the theme and the setup
            // flag briefly reflect those defaults.
            val settings by graph.prefs.settings.collectAsState(initial = VbSettings())
            val scope = rememberCoroutineScope()

            // Ask for the microphone permission once if it isn't granted yet.
            val context = LocalContext.current
            // The grant state is read from the system once and then changes only through the
            // launcher callback below.
            var hasMic by remember {
                mutableStateOf(
                    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
                )
            }
            val micLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { granted -> hasMic = granted }
            // Requests the permission only when it is not yet granted. A denial just leaves hasMic
            // false and nothing else reacts to it here.
            LaunchedEffect(Unit) {
                if (!hasMic) micLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }

            VoiceBibleTheme(
                darkTheme = settings.darkTheme,
                decor = VbDecor(
                    accent = settings.themeAccent,
                    texture = settings.themeTexture,
                    candle = settings.themeCandle
                )
            ) {
                // Bound the app to the window so nothing lays out past its edges.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(vb.pg)
                        .windowInsetsPadding(WindowInsets.systemBars)
                        .clipToBounds()
                        // Lift content above the soft keyboard.
                        .imePadding(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The setup screen shows whenever the stored setupComplete flag is false, so
                    // it reappears until setSetupComplete(true) is saved.
                    AppShell(
                        showSetup = !settings.setupComplete,
                        onSetupDone = { name, wpm, pledge, recipient ->
                            scope.launch {
                                // These writes run one after another inside a single coroutine
                                // launched from the activity's composition scope.
                                graph.prefs.setRecipient(name)
                                graph.prefs.setMeasuredWpm(wpm)
                                graph.prefs.setPledge(pledge)
                                // The recipient is optional and is only added when setup supplied
                                // one.
                                recipient?.let { graph.prefs.addRecipient(it) }
                                graph.prefs.setSetupComplete(true)
                            }
                        },
                        pendingReading = pendingReading.value,
                        onPendingReadingConsumed = { pendingReading.value = null },
                    )
                    // Drawn above the whole app shell.
                    CandleGlowOverlay()
                }
            }
        }
    }
}
