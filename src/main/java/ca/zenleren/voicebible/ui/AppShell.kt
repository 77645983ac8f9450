/*
 * Hosts the app's screens and routes between them. AppShell reads four view models and a
 * navigator. It picks one screen from the navigator's current entry and wires each callback to
 * view-model calls or navigation steps. The top-level functions below it are helpers those
 * callbacks call. They take the `State` holders rather than snapshots, so they read library and
 * session state at the moment a tap happens. Session phase changes feed back into navigation:
 * finishing refreshes the library, and stopping mid-reading pops the session screen. Dialogs and a
 * timed message are drawn over everything from library state.
 */
package ca.zenleren.voicebible.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ca.zenleren.voicebible.audio.QueuePlayer
import ca.zenleren.voicebible.data.db.MemoryGrade
import ca.zenleren.voicebible.data.plan.PlanRepository
import ca.zenleren.voicebible.model.ChapterRef
import ca.zenleren.voicebible.model.VerseRef
import ca.zenleren.voicebible.ui.announce.AnnounceScreen
import ca.zenleren.voicebible.ui.announce.AnnounceViewModel
import ca.zenleren.voicebible.ui.library.BookChaptersScreen
import ca.zenleren.voicebible.ui.library.ChapterDetailScreen
import ca.zenleren.voicebible.ui.library.HomeScreen
import ca.zenleren.voicebible.ui.library.LibraryViewModel
import ca.zenleren.voicebible.ui.library.ReadScreen
import ca.zenleren.voicebible.ui.listen.ListenModeScreen
import ca.zenleren.voicebible.ui.listen.ListenScreen
import ca.zenleren.voicebible.ui.memory.MemoryListScreen
import ca.zenleren.voicebible.ui.memory.MemoryTrainerScreen
import ca.zenleren.voicebible.ui.memory.MemoryViewModel
import ca.zenleren.voicebible.ui.plan.CircumstanceDetailScreen
import ca.zenleren.voicebible.ui.plan.CircumstancesScreen
import ca.zenleren.voicebible.ui.plan.CreedScreen
import ca.zenleren.voicebible.ui.plan.EothinaScreen
import ca.zenleren.voicebible.ui.plan.KathismataScreen
import ca.zenleren.voicebible.ui.plan.PlanScreen
import ca.zenleren.voicebible.ui.plan.PsalmListScreen
import ca.zenleren.voicebible.ui.session.CompleteScreen
import ca.zenleren.voicebible.ui.session.SessionScreen
import ca.zenleren.voicebible.ui.session.SessionViewModel
import ca.zenleren.voicebible.ui.settings.SettingsScreen
import ca.zenleren.voicebible.ui.settings.SettingsSubScreen
import ca.zenleren.voicebible.ui.setup.SetupScreen
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.pageSurface
import ca.zenleren.voicebible.ui.theme.vb
import kotlinx.coroutines.delay

/**
 * The app's navigation root: first-run setup, the tabs and each detail screen,
 * plus the dialogs and the transient message shown over them.
 */
@Composable
fun AppShell(
    showSetup: Boolean,
    onSetupDone: (name: String, wpm: Int, pledge: Int, recipient: String?) -> Unit,
    pendingReading: PendingReading? = null,
    onPendingReadingConsumed: () -> Unit = {}
) {
    // Each viewModel() call is scoped to the current ViewModelStoreOwner, so the screens below
    // share these instances rather than creating their own.
    val library: LibraryViewModel = viewModel()
    val session: SessionViewModel = viewModel()
    val memory: MemoryViewModel = viewModel()
    val announce: AnnounceViewModel = viewModel()
    // The navigator is remembered for this composable and holds the back stack that every branch
    // of the `when` below reads and changes.
    val nav = rememberNavigator()
    val context = LocalContext.current

    // The `State` holder is kept alongside the delegated value so helper functions can read
    // `libraryState.value` when invoked, not the value captured when the lambda was built.
    val libraryState = library.state.collectAsStateWithLifecycle()
    val state by libraryState
    // Same pattern as the library state: onSessionBack reads `sessionState.value` at press time to
    // decide between stopping and navigating.
    val sessionState = session.state.collectAsStateWithLifecycle()
    val ses by sessionState
    val memState by memory.state.collectAsStateWithLifecycle()
    val annState by announce.state.collectAsStateWithLifecycle()
    // Set to true from the settings page's re-setup action, and cleared by onReSetupDone once the
    // repeated setup finishes.
    val reconfiguring = remember { mutableStateOf(false) }

    // While setup shows, nothing below composes, so the lifecycle observer, back handler and
    // pending-reading effect are not active until setup is done.
    if (showSetup) {
        SetupScreen(onDone = onSetupDone)
        return
    }
    // Re-setup reuses the setup flow but starts at calibration, and routes completion through
    // onReSetupDone instead of straight to onSetupDone.
    if (reconfiguring.value) {
        SetupScreen(
            startAtCalibration = true,
            onDone = { name, wpm, pledge, recipient ->
                onReSetupDone(onSetupDone, library, libraryState, reconfiguring, name, wpm, pledge, recipient)
            }
        )
        // Early return, as above, so the shell and its effects are absent during re-setup.
        return
    }

    // Tie the reading session to the current lifecycle owner.
    val owner = LocalLifecycleOwner.current
    // Keyed on the owner, so the observer is re-registered if a different lifecycle owner is
    // supplied.
    DisposableEffect(owner) { observeSessionLifecycle(owner, session) }

    // Refresh the library when a session ends.
    val prevPhase = remember { mutableStateOf(false) }
    // prevPhase records that some phase other than IDLE or COMPLETE was seen. IDLE only pops the
    // session screen after such a phase, so a session that opens already IDLE stays on screen for
    // its start overlay.
    LaunchedEffect(ses.phase) {
        when (ses.phase) {
            // Finishing clears the flag and refreshes the library, but stays on the session screen
            // so CompleteScreen can show.
            SessionViewModel.Phase.COMPLETE -> { prevPhase.value = false; library.refresh() }
            // Example: READING then stop leads to IDLE with prevPhase true on the Session screen,
            // so the screen is popped and the library refreshed. IDLE when not on the Session
            // screen leaves the flag as it is.
            SessionViewModel.Phase.IDLE -> if (prevPhase.value && nav.current is Screen.Session) {
                prevPhase.value = false; nav.back(); library.refresh()
            }
            else -> prevPhase.value = true
        }
    }

    // System Back is handled here while there is a screen to go back from.
    BackHandler(enabled = nav.canGoBack) { onSessionBack(nav, session, sessionState) }

    // Open a reading handed in from outside, then report it as consumed.
    LaunchedEffect(pendingReading) {
        // A null reading does nothing; the effect runs again whenever a different pendingReading
        // value is passed.
        val p = pendingReading ?: return@LaunchedEffect
        // Whole-chapter mode needs the flag and a start and end in one chapter. For example, flag
        // set but start Gen 1:1 and end Gen 2:5 opens a passage session with no ChapterRef.
        val whole = p.wholeChapter && p.start.book == p.end.book && p.start.chapter == p.end.chapter
        openSession(
            session, nav, p.start, p.end, p.title,
            if (whole) ChapterRef(p.start.book, p.start.chapter) else null
        )
        // Reported consumed only after the session is opened and navigated to.
        onPendingReadingConsumed()
    }

    // The column stacks the current screen above the tab bar; dialogs and the message are composed
    // after it, so they draw on top.
    Column(
        modifier = Modifier.fillMaxSize().pageSurface(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) gives the screen all height the tab bar does not take.
        Box(modifier = Modifier.weight(1f)) {
            // Exactly one screen is composed per navigator entry; `screen` is the smart-cast entry
            // used by the parameterised branches.
            when (val screen = nav.current) {
                // Continue opens the cursor verse as both start and end with its ChapterRef, so
                // openSession starts a chapter session at that verse.
                Screen.Tab.Home -> HomeScreen(
                    state = state,
                    onSettings = { nav.go(Screen.Settings) },
                    onContinue = { state.cursor?.let { openSession(session, nav, it, it, null, ChapterRef(it.book, it.chapter)) } },
                    onFirstHour = { e -> openSession(session, nav, e.start, e.end, e.title, null) },
                    onScripture = { nav.selectTab(Screen.Tab.Read) },
                    onPlan = { nav.selectTab(Screen.Tab.Plan) },
                    onMemory = { nav.go(Screen.Memory) },
                    onQuickStart = { minutes -> startQuickSession(library, session, nav, minutes) }
                )
                // Choosing a book pushes BookChapters first, then asks the library to load that
                // book.
                Screen.Tab.Read -> ReadScreen(
                    state = state,
                    onBook = { book ->
                        nav.go(Screen.BookChapters(book))
                        library.openBook(book)
                    }
                )
                // Plan passages go through openPassage, which works out the end verse from the
                // canon.
                Screen.Tab.Plan -> PlanScreen(
                    state = state,
                    onKathismata = { nav.go(Screen.Kathismata) },
                    onPsalmList = { title, psalms, note -> nav.go(Screen.PsalmList(title, psalms, note)) },
                    onEothina = { nav.go(Screen.Eothina) },
                    onReadPassage = { passage, title -> openPassage(libraryState, session, nav, passage, title) },
                    onCircumstances = { nav.go(Screen.Circumstances) },
                    onMemory = { nav.go(Screen.Memory) },
                    onCreed = { nav.go(Screen.Creed) }
                )
                // Listen's book picker pushes the same BookChapters screen as Read, so ranges
                // chosen there can still be read or played.
                Screen.Tab.Listen -> ListenScreen(
                    state = state,
                    onBook = { book ->
                        nav.go(Screen.BookChapters(book))
                        library.openBook(book)
                    },
                    onStopPlayback = library::stopPlayback,
                    onNowPlaying = { nav.go(Screen.ListenMode) }
                )
                is Screen.BookChapters -> BookChaptersScreen(
                    book = screen.book,
                    state = state,
                    onBack = { nav.back() },
                    onChapter = { ref ->
                        nav.go(Screen.ChapterDetail(ref))
                        library.openChapter(ref)
                    },
                    onReadRange = { from, to -> openBookChapterSession(screen, libraryState, session, nav, from, to) },
                    onListenRange = { from, to -> playBookChapterSpan(screen, library, nav, libraryState, from, to) }
                )
                is Screen.ChapterDetail -> ChapterDetailScreen(
                    ref = screen.ref,
                    state = state,
                    onBack = {
                        nav.back()
                        library.closeChapter()
                    },
                    onRead = { verse -> openChapterSession(session, screen, nav, verse) },
                    onPlayVerse = library::playVerse,
                    onPlayChapter = { playChapterListen(library, screen, nav) },
                    onStopPlayback = library::stopPlayback,
                    onSend = { sendChapter(library, screen, libraryState) },
                    onMemorize = { addChapterToMemory(library, screen, libraryState) },
                    onReadVerses = { from, to ->
                        val s = VerseRef(screen.ref.book, screen.ref.chapter, from)
                        val e = VerseRef(screen.ref.book, screen.ref.chapter, to)
                        openSession(session, nav, s, e, state.canon?.title(s, e), null)
                    },
                    onPlayVerses = { from, to -> playChapterSpan(library, screen, nav, from, to) },
                    onSendVerses = { from, to -> sendChapterSpan(screen, library, libraryState, from, to) }
                )
                is Screen.Session -> {
                    // One Session entry serves both phases: COMPLETE shows the results screen, any
                    // other phase shows the reader.
                    if (ses.phase == SessionViewModel.Phase.COMPLETE) {
                        // Done pops back to the tab root rather than one step, then refreshes the
                        // library.
                        CompleteScreen(
                            state = ses,
                            onToggleRecipient = session::toggleRecipient,
                            onAddRecipient = session::addRecipient,
                            onHoldEnvelope = session::holdEnvelope,
                            onReleaseEnvelope = session::releaseEnvelope,
                            onDiscardEnvelope = session::discardEnvelope,
                            onSend = { video -> sendSessionFile(session, library, video) },
                            onReadAgain = session::readAgain,
                            onNextChapter = session::readNextChapter,
                            onDone = {
                                nav.popToTab()
                                library.refresh()
                            }
                        )
                    } else {
                        // Back inside the reader stops the session instead of navigating; the
                        // phase effect above then pops the screen once the phase reaches IDLE.
                        SessionScreen(
                            state = ses,
                            onAdvance = session::advance,
                            onSkipCountIn = session::skipCountIn,
                            onHoldReflection = session::holdReflection,
                            onReleaseReflection = session::releaseReflection,
                            onReadVerseAgain = session::readVerseAgain,
                            onRestartVerse = session::restartVerse,
                            onRestartChapter = session::restartChapter,
                            onPauseResume = session::pauseResume,
                            onStop = session::stop,
                            onBack = { session.stop() }
                        )
                        // In IDLE the start overlay is drawn after SessionScreen inside the same
                        // Box, so it sits on top until the user begins or leaves.
                        if (ses.phase == SessionViewModel.Phase.IDLE) {
                            // A cursor past zero means a resume. For example, cursor 3 shows the
                            // remaining time and the current verse; cursor 0 shows the full
                            // reading time and no start verse.
                            val remaining = if (ses.cursor > 0) ses.remainingTime else ses.readingTime
                            val startVerse = if (ses.cursor > 0) ses.ref.verse else null
                            StartOverlay(
                                title = ses.title,
                                verseCount = ses.refs.size,
                                detail = remaining,
                                fromVerse = startVerse,
                                onBegin = { session.start() },
                                onNotNow = { nav.back() }
                            )
                        }
                    }
                }
                is Screen.CircumstanceDetail -> {
                    // If the id no longer matches any circumstance, the branch draws nothing.
                    val circumstance = state.circumstances.firstOrNull { it.id == screen.id }
                    // Entries and previews are remembered per id, so opening another circumstance
                    // starts from empty lists.
                    val entries = remember(screen.id) { mutableStateOf(emptyList<LibraryViewModel.PlanEntry>()) }
                    val stats = remember(screen.id) { mutableStateOf(emptyMap<String, String>()) }
                    // Recomputed when coverage changes, so previews follow new recordings.
                    LaunchedEffect(screen.id, state.coverage) {
                        circumstance?.let { c ->
                            entries.value = c.passages.map { library.resolve(it) }
                            // Previews are keyed by each entry's canonical start ref; two entries
                            // with the same start share one key and the later one wins.
                            stats.value = entries.value.associate { it.start.canonical to library.preview(it.start) }
                        }
                    }
                    // The send callback ignores its second argument and sends the entry's start,
                    // end and subtitle.
                    if (circumstance != null) CircumstanceDetailScreen(
                        circumstance = circumstance,
                        entries = entries.value,
                        texts = stats.value,
                        packaging = state.packaging,
                        onBack = { nav.back() },
                        onStart = { e -> openSession(session, nav, e.start, e.end, e.title, null) },
                        onSend = { e, _ -> library.requestSend(e.start, e.end, e.subtitle) },
                        onAddMemory = { e -> library.addToMemory(e.start, e.end, e.subtitle) }
                    )
                }
                // Opening a circumstance pushes its detail screen by id, which the detail branch
                // looks up again in library state.
                Screen.Circumstances -> CircumstancesScreen(
                    circumstances = state.circumstances,
                    onBack = { nav.back() },
                    onOpen = { c -> nav.go(Screen.CircumstanceDetail(c.id)) }
                )
                is Screen.PsalmList -> {
                    // Keyed by title, so another psalm list (for example a different kathisma)
                    // resets the entries.
                    val entries = remember(screen.title) { mutableStateOf(emptyList<LibraryViewModel.PlanEntry>()) }
                    LaunchedEffect(screen.title, state.coverage) {
                        // Rebuilt when coverage changes, like the circumstance entries.
                        entries.value = screen.psalms.map { library.psalmEntry(it) }
                    }
                    // Psalms read here always open as chapter sessions, using the entry's start
                    // book and chapter.
                    PsalmListScreen(
                        title = screen.title,
                        note = screen.note,
                        entries = entries.value,
                        onBack = { nav.back() },
                        onRead = { e ->
                            openSession(
                                session, nav, e.start, e.end,
                                e.title, ChapterRef(e.start.book, e.start.chapter)
                            )
                        }
                    )
                }
                // Missing liturgy data shows an empty list; today's kathismata are passed by
                // number.
                Screen.Kathismata -> KathismataScreen(
                    kathismata = state.liturgy?.kathismata ?: emptyList(),
                    todayNumbers = state.todayKathisma.map { it.n },
                    onBack = { nav.back() },
                    onKathisma = { k ->
                        nav.go(
                            Screen.PsalmList(k.label, k.kjvChapters, "Septuagint ${k.lxxLabel}")
                        )
                    }
                )
                // Stop halts playback before leaving; plain back leaves playback running.
                Screen.ListenMode -> ListenModeScreen(
                    state = state,
                    onBack = { nav.back() },
                    onStop = {
                        library.stopPlayback()
                        nav.back()
                    }
                )
                // Recording and playback of the creed go straight to library methods.
                Screen.Creed -> CreedScreen(
                    state = state,
                    onBack = { nav.back() },
                    onRecord = library::startCreedRecording,
                    onStopRecording = library::stopCreedRecording,
                    onPlay = library::playCreed,
                    onStopPlayback = library::stopPlayback
                )
                // Leaving finishes the announce run and stops its playback before popping.
                Screen.Announce -> AnnounceScreen(
                    state = annState,
                    onBack = {
                        announce.finishRun()
                        announce.stopPlayback()
                        nav.back()
                    },
                    onSelect = announce::select,
                    onStart = announce::startRun,
                    onAdvance = announce::advance,
                    onAgain = announce::again,
                    onStepBack = announce::back,
                    onSkip = announce::skip,
                    onFinish = announce::finishRun,
                    onPlay = announce::play,
                    onStopPlayback = announce::stopPlayback,
                    onPreview = announce::preview,
                    onDismissMessage = announce::clearMessage,
                    onRerecord = announce::rerecord,
                    onDelete = announce::delete
                )
                // todayNumber is null when there is no eothinon, and each reading goes through
                // openPassage like other plan passages.
                Screen.Eothina -> EothinaScreen(
                    eothina = state.liturgy?.eothina ?: emptyList(),
                    todayNumber = state.eothinon?.n,
                    onBack = { nav.back() },
                    onRead = { e -> openPassage(libraryState, session, nav, e.asPassage(), e.label) }
                )
                // The passage is loaded before the trainer is pushed; the trainer branch loads it
                // again by id.
                Screen.Memory -> MemoryListScreen(
                    passages = state.memory,
                    onBack = { nav.back() },
                    onOpen = { p -> memory.load(p.id); nav.go(Screen.MemoryTrainer(p.id)) },
                    onRemove = { item -> library.removeFromMemory(item.id) }
                )
                is Screen.MemoryTrainer -> {
                    // Reloads when the passage id or coverage changes, so new recordings show in
                    // the trainer.
                    LaunchedEffect(screen.passageId, state.coverage) { memory.load(screen.passageId) }
                    // Leaving the trainer refreshes the library as well as popping.
                    MemoryTrainerScreen(
                        state = memState,
                        onBack = {
                            nav.back()
                            library.refresh()
                        },
                        onStage = memory::setStage,
                        onPlayAll = memory::playAll,
                        onPlayLine = { memory.playLine() },
                        onEcho = memory::echoCurrent,
                        onNext = memory::next,
                        onPrevious = memory::previous,
                        onReveal = memory::revealLine,
                        onNextFadeRound = memory::nextFadeRound,
                        onPeek = memory::peek,
                        onGrade = { grade -> gradeMemory(memory, nav, library, grade) },
                        onRecord = {
                            memState.passage?.let { p ->
                                val a = VerseRef.parseOrNull(p.startRef)
                                // If either stored ref fails to parse, recording does nothing.
                                val b = VerseRef.parseOrNull(p.endRef)
                                // The session is always a passage session (null chapter), titled
                                // with the passage label.
                                if (a != null && b != null) openSession(session, nav, a, b, p.label, null)
                            }
                        }
                    )
                }
                is Screen.SettingsSub -> SettingsSubScreen(
                    page = screen.page,
                    state = state,
                    summary = state.coverage?.let { "${it.totalVersesRecorded} verses · ${it.reflectionCount} reflections" }
                        ?: "nothing yet",
                    onBack = { nav.back() },
                    onSetReader = library::setReaderName,
                    onAddRecipient = library::addRecipient,
                    onRemoveRecipient = library::removeRecipient,
                    onSetTheme = library::setTheme,
                    onSetPledge = library::setPledge,
                    onReSetup = { reconfiguring.value = true },
                    onExport = { library.exportArchive { file, title -> library.shareNow(file, title) } },
                    onSetVideoStyle = library::setVideoStyle,
                    onPreviewVoice = library::readPreviewVoice,
                    onSetNoiseSuppression = library::setNoiseSuppression,
                    onSetThemeAccent = library::setThemeAccent,
                    onSetThemeTexture = library::setThemeTexture,
                    onSetThemeCandle = library::setThemeCandle,
                    onImportArchive = library::importArchive,
                    onImportFolder = library::importFolder,
                    onScanRecordings = library::scanForRecordings,
                    onCheckUpdate = library::checkForUpdate,
                    onSetReminders = library::setReminders,
                    onSetAnnounceChapters = library::setAnnounceChapters,
                    onSetChapterBooks = library::setChapterBooks,
                    onGoAnnounce = { nav.go(Screen.Announce) }
                )
                // The summary reads, for example, "120 verses · 4 reflections", or "nothing yet"
                // when coverage is null; SettingsSub builds the same string.
                Screen.Settings -> SettingsScreen(
                    state = state,
                    summary = state.coverage?.let { "${it.totalVersesRecorded} verses · ${it.reflectionCount} reflections" }
                        ?: "nothing yet",
                    onBack = { nav.back() },
                    onOpenSub = { page -> nav.go(Screen.SettingsSub(page)) }
                )
                Screen.Setup -> {}
            }
        }
        // The tab bar shows only at a root screen, when there is nothing to go back to.
        if (!nav.canGoBack) {
            TabBar(tab = nav.tab, onSelect = { nav.selectTab(it) })
        }
    }

    // Dialogs & toasts.
    state.pendingShare?.let { share ->
        ShareNoteDialog(share.title, onSend = library::confirmShare, onDismiss = library::dismissShare)
    }
    // The send dialog shows the design intro until the video intro has been seen.
    state.pendingSend?.let { queued ->
        SendDialog(
            title = queued.title,
            choice = state.video,
            showDesignIntro = !state.videoIntroSeen,
            previewVoice = state.previewVoice,
            onWantPreviewVoice = library::readPreviewVoice,
            onSend = { note, asVideo, style -> library.confirmSend(note, asVideo, style) },
            onDismiss = library::dismissSend
        )
    }
    // A notice stays until dismissed, unlike the timed message below.
    state.notice?.let { notice ->
        NoticeDialog(notice, onDismiss = library::clearNotice)
    }
    // The timer is keyed on the text, so a different message restarts it.
    state.message?.let { msg ->
        LaunchedEffect(msg) {
            // The message shows for 2500 ms before the library clears it.
            delay(2500)
            library.clearMessage()
        }
        // Drawn last and full size, so the message sits at the bottom over the current screen and
        // the tab bar.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            Text(
                text = msg,
                modifier = Modifier.padding(VbSpace.m).background(vb.panel).padding(VbSpace.s),
                color = vb.goldSoft,
                style = VbType.bodyItalic
            )
        }
    }
}

/**
 * Called when a re-setup from settings finishes, with the same values first-run setup reports.
 */
fun onReSetupDone(
    onSetupDone: (String, Int, Int, String?) -> Unit,
    library: LibraryViewModel,
    libraryState: State<LibraryViewModel.State>,
    reconfiguring: MutableState<Boolean>,
    name: String, wpm: Int, pledge: Int, recipient: String?,
) {
    // A blank name falls back to the reader name already stored
    val entered = name.ifBlank { libraryState.value.readerName }
    // The re-setup is closed and the library refreshed only after onSetupDone runs.
    onSetupDone(entered, wpm, pledge, recipient)
    // Clearing the flag lets AppShell compose the shell again on the next recomposition.
    reconfiguring.value = false
    library.refresh()
}

/**
 * Used as the body of AppShell's DisposableEffect; a stop event tells the session view model it
 * has gone to the background.
 */
fun DisposableEffectScope.observeSessionLifecycle(
    lifecycleOwner: LifecycleOwner,
    sessionVm: SessionViewModel,
): DisposableEffectResult {
    // Only ON_STOP is acted on; every other lifecycle event is ignored.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) sessionVm.onBackgrounded()
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // The returned result is what the DisposableEffect runs when it leaves composition or its key
    // changes.
    return LifecycleObserverDisposable(lifecycleOwner, observer)
}

/**
 * Shared by the system back handler. Inside an active session, back stops reading; anywhere else
 * it pops one screen.
 */
fun onSessionBack(
    nav: Navigator,
    sessionVm: SessionViewModel,
    sessionState: State<SessionViewModel.State>,
) {
    // IDLE and COMPLETE count as not playing, so back on the start overlay or results screen
    // navigates instead of stopping.
    val inPlayback = nav.current is Screen.Session &&
        sessionState.value.phase != SessionViewModel.Phase.IDLE &&
        sessionState.value.phase != SessionViewModel.Phase.COMPLETE
    // Stopping does not pop; AppShell's phase effect pops once the phase reaches IDLE after an
    // active phase.
    if (inPlayback) sessionVm.stop() else nav.back()
}

/**
 * Central entry for reading sessions. The view model is prepared before the Session screen is
 * pushed, so the screen finds it set up.
 */
fun openSession(
    sessionVm: SessionViewModel,
    nav: Navigator,
    start: VerseRef,
    end: VerseRef,
    title: String?,
    chapter: ChapterRef?,
) {
    // With a chapter, only the start verse is used and end and title are not passed to the view
    // model. Without one, the explicit range and title are used.
    if (chapter != null) sessionVm.openChapter(chapter, start.verse) else sessionVm.openPassage(start, end, title)
    // The screen entry keeps all four values even when the view model took the chapter path.
    nav.go(Screen.Session(start, end, title, chapter))
}

/**
 * Turns a plan passage into a session. A blank display title becomes null.
 */
fun openPassage(
    libraryState: State<LibraryViewModel.State>,
    sessionVm: SessionViewModel,
    nav: Navigator,
    p: PlanRepository.Passage,
    displayTitle: String,
) {
    val canon = libraryState.value.canon
    // The chapter's verse count is 1 when the canon is not loaded or the book is not found.
    val count = canon?.book(p.book)?.verseCount(p.chapter) ?: 1
    val start = p.start()
    // That count is passed to endVerseOr to set the end verse.
    val end = p.endVerseOr(count)
    openSession(sessionVm, nav, start, end,
        displayTitle.ifBlank { null },
        if (p.isWholeChapter) ChapterRef(p.book, p.chapter) else null)
}

/**
 * The library picks a passage for the given minutes and hands it back through the callback; the
 * session opens only when that callback runs.
 */
fun startQuickSession(library: LibraryViewModel, sessionVm: SessionViewModel, nav: Navigator, minutes: Int) {
    library.quickStart(minutes) { pick ->
        openSession(sessionVm, nav, pick.start, pick.end, pick.title, pick.chapter)
    }
}

/**
 * Reads a chapter range of one book from verse 1 to the last verse of the final chapter.
 */
fun openBookChapterSession(
    screen: Screen.BookChapters,
    libraryState: State<LibraryViewModel.State>,
    sessionVm: SessionViewModel,
    nav: Navigator,
    chapterFrom: Int,
    chapterThrough: Int,
) {
    val canon = libraryState.value.canon
    val book = screen.book
    // Example: chapters 3 through 5 of a book whose chapter 5 has 20 verses runs 3:1 to 5:20,
    // titled "Book 3–5", as a passage session. Chapters 3 through 3 are titled "Book 3" and open
    // as a chapter session.
    val endCount = canon?.book(book)?.verseCount(chapterThrough) ?: 1
    openSession(sessionVm, nav,
        VerseRef(screen.book, chapterFrom, 1),
        VerseRef(screen.book, chapterThrough, endCount),
        if (chapterFrom == chapterThrough) "${screen.book} $chapterFrom" else "${screen.book} $chapterFrom–$chapterThrough",
        if (chapterFrom == chapterThrough) ChapterRef(screen.book, chapterFrom) else null)
}

/**
 * Same range arithmetic as openBookChapterSession, but it plays recordings instead of opening a
 * reading session.
 */
fun playBookChapterSpan(
    screen: Screen.BookChapters,
    library: LibraryViewModel,
    nav: Navigator,
    libraryState: State<LibraryViewModel.State>,
    from: Int,
    through: Int,
) {
    val canon = libraryState.value.canon
    val book = screen.book
    // As above, a missing canon or book ends the span at verse 1 of the last chapter.
    val endCount = canon?.book(book)?.verseCount(through) ?: 1
    library.playSpan(VerseRef(screen.book, from, 1), VerseRef(screen.book, through, endCount), QueuePlayer.Mode.WITH_REFLECTIONS)
    // Switches to the listen screen after playback is requested.
    nav.go(Screen.ListenMode)
}

fun openChapterSession(
    sessionVm: SessionViewModel,
    screen: Screen.ChapterDetail,
    nav: Navigator,
    verse: Int,
) {
    // Start and end are both the chosen verse.
    sessionVm.openChapter(screen.ref, verse)
    // The Session entry has no title and carries the chapter ref.
    nav.go(Screen.Session(
        VerseRef(screen.ref.book, screen.ref.chapter, verse),
        VerseRef(screen.ref.book, screen.ref.chapter, verse),
        null, screen.ref))
}

/**
 * Plays the whole chapter including reflections, then shows the listen screen.
 */
fun playChapterListen(
    library: LibraryViewModel,
    screen: Screen.ChapterDetail,
    nav: Navigator,
) {
    library.playChapter(screen.ref, QueuePlayer.Mode.WITH_REFLECTIONS)
    nav.go(Screen.ListenMode)
}

fun sendChapter(
    library: LibraryViewModel,
    screen: Screen.ChapterDetail,
    libraryState: State<LibraryViewModel.State>,
) {
    // Uses whatever verse list the library has loaded.
    val vs = libraryState.value.verses
    // With no verses loaded, nothing is sent.
    val chStart = vs.firstOrNull()?.ref ?: return
    val chEnd = vs.lastOrNull()?.ref ?: return
    val canon = libraryState.value.canon
    // Falls back to the chapter's canonical ref when the canon has no title or is not loaded.
    val title = canon?.title(screen.ref) ?: screen.ref.canonical
    library.requestSend(chStart, chEnd, title)
}

/**
 * Mirrors sendChapter: same range and title, but the range is added to memory.
 */
fun addChapterToMemory(
    library: LibraryViewModel,
    screen: Screen.ChapterDetail,
    libraryState: State<LibraryViewModel.State>,
) {
    val vs = libraryState.value.verses
    // With no verses loaded, nothing is added.
    val chStart = vs.firstOrNull()?.ref ?: return
    val chEnd = vs.lastOrNull()?.ref ?: return
    val canon = libraryState.value.canon
    val title = canon?.title(screen.ref) ?: screen.ref.canonical
    library.addToMemory(chStart, chEnd, title)
}

/**
 * Plays a verse range within the screen's chapter, including reflections, then shows the listen
 * screen.
 */
fun playChapterSpan(
    library: LibraryViewModel,
    screen: Screen.ChapterDetail,
    nav: Navigator,
    from: Int,
    to: Int,
) {
    library.playSpan(
        VerseRef(screen.ref.book, screen.ref.chapter, from),
        VerseRef(screen.ref.book, screen.ref.chapter, to),
        QueuePlayer.Mode.WITH_REFLECTIONS)
    nav.go(Screen.ListenMode)
}

/**
 * Asks to send a verse range in the screen's chapter; the send dialog then appears from library
 * state.
 */
fun sendChapterSpan(
    screen: Screen.ChapterDetail,
    library: LibraryViewModel,
    libraryState: State<LibraryViewModel.State>,
    from: Int,
    to: Int,
) {
    val spanStart = VerseRef(screen.ref.book, screen.ref.chapter, from)
    val spanEnd = VerseRef(screen.ref.book, screen.ref.chapter, to)
    val canon = libraryState.value.canon
    // The title falls back to the start verse's canonical ref when the canon has no title for the
    // span.
    library.requestSend(spanStart, spanEnd, canon?.title(spanStart, spanEnd) ?: spanStart.canonical)
}

/**
 * The session produces the file and title, and the library shares them in the callback.
 */
fun sendSessionFile(
    sessionVm: SessionViewModel,
    library: LibraryViewModel,
    asVideo: Boolean,
) {
    sessionVm.send(asVideo) { file, title -> library.share(file, title) }
}

fun gradeMemory(
    memoryVm: MemoryViewModel,
    nav: Navigator,
    library: LibraryViewModel,
    grade: MemoryGrade,
) {
    // Back navigation and refresh happen only when the memory view model calls the completion
    // callback.
    memoryVm.grade(grade) { nav.back(); library.refresh() }
}
