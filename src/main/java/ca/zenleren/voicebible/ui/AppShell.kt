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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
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
    onSetupDone: (reader: String, km: Int, kmPsalmIndex: Int, version: String) -> Unit,
    pendingReading: PendingReading? = null,
    onPendingReadingConsumed: () -> Unit = {}
) {
    // viewModel() ties each instance to the nearest ViewModelStoreOwner, so recomposition and
    // configuration changes reuse them.
    val library: LibraryViewModel = viewModel()
    val session: SessionViewModel = viewModel()
    val memory: MemoryViewModel = viewModel()
    val announce: AnnounceViewModel = viewModel()
    val nav = rememberNavigator()
    val context = LocalContext.current

    val state by library.state.collectAsStateWithLifecycle()
    val ses by session.state.collectAsStateWithLifecycle()
    val memState by memory.state.collectAsStateWithLifecycle()
    val annState by announce.state.collectAsStateWithLifecycle()
    val reconfiguring = remember { mutableStateOf(false) }

    // The view models, state flows and the reconfiguring flag are all obtained above this return.
    // They keep their slots while setup is showing, and the same instances are used once it
    // finishes.
    if (showSetup) {
        SetupScreen(onComplete = onSetupDone)
        return
    }
    if (reconfiguring.value) {
        SetupScreen(
            reconfigure = true,
            onComplete = { reader, km, psalm, version ->
                onSetupDone(reader, km, psalm, version)
                library.reaggregatePlanTasks()
                reconfiguring.value = false
            }
        )
        return
    }

    // Tie the reading session to the current lifecycle owner.
    val owner = LocalLifecycleOwner.current
    // Keyed on the owner; a new lifecycle owner disposes the old binding and binds the session
    // again.
    DisposableEffect(owner) { sessionLifecycleEffect(owner, session, this) }

    // Refresh the library when a session ends.
    val prevPhase = remember { mutableStateOf(false) }
    // prevPhase records whether the session has left IDLE since it was last reset. An IDLE on
    // first opening a reading therefore does not pop the screen. Only an IDLE that follows an
    // active phase, while the Session screen is showing, counts as a stopped session: go back and
    // refresh.
    LaunchedEffect(ses.phase) {
        when (ses.phase) {
            // COMPLETE clears the flag, so the IDLE that may follow completion does not trigger a
            // second back on top of the Done button's popToTab.
            SessionViewModel.Phase.COMPLETE -> { prevPhase.value = false; library.refresh() }
            SessionViewModel.Phase.IDLE -> if (prevPhase.value && nav.current is Screen.Session) {
                prevPhase.value = false; nav.back(); library.refresh()
            }
            else -> prevPhase.value = true
        }
    }

    // System Back is handled here while there is a screen to go back from.
    BackHandler(enabled = nav.canGoBack) { handleSessionBack(nav, session, ses) }

    // Open a reading handed in from outside, then report it as consumed.
    LaunchedEffect(pendingReading) {
        // Keyed on pendingReading, so the same reading is opened only once however often this
        // recomposes.
        val p = pendingReading ?: return@LaunchedEffect
        // The chapter ref is passed only when the reading is marked whole and starts and ends in
        // the same chapter. A span across chapters is opened as a plain range with a null chapter.
        val whole = p.wholeChapter && p.start.book == p.end.book && p.start.chapter == p.end.chapter
        openSession(
            session, nav, p.start, p.end, p.title,
            if (whole) ChapterRef(p.start.book, p.start.chapter) else null
        )
        // Reported only after the session has been opened. If the caller then clears
        // pendingReading to null, the effect re-runs and returns early at the null check.
        onPendingReadingConsumed()
    }

    Column(
        modifier = Modifier.fillMaxSize().pageSurface(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) gives the screen all height left after the tab bar.
        Box(modifier = Modifier.weight(1f)) {
            when (val screen = nav.current) {
                Screen.Tab.Home -> HomeScreen(
                    state = state,
                    onSettings = { nav.go(Screen.Settings) },
                    onStartProvision = { state.cursor?.let { openSession(session, nav, it, it, null, ChapterRef(it.book, it.chapter)) } },
                    onStartTask = { e -> openSession(session, nav, e.start, e.end, e.title, null) },
                    onSeeReadings = { nav.selectTab(Screen.Tab.Read) },
                    onSeePlans = { nav.selectTab(Screen.Tab.Plan) },
                    onSeeMemory = { nav.go(Screen.Memory) },
                    onRepeat = { verse -> homeVerseSelected(library, session, nav, verse) }
                )
                Screen.Tab.Read -> ReadScreen(
                    state = state,
                    onOpenBook = { book ->
                        nav.go(Screen.BookChapters(book))
                        library.openBook(book)
                    }
                )
                Screen.Tab.Plan -> PlanScreen(
                    state = state,
                    onGoKathismata = { nav.go(Screen.Kathismata) },
                    onGoPsalms = { title, psalms, note -> nav.go(Screen.PsalmList(title, psalms, note)) },
                    onGoEothina = { nav.go(Screen.Eothina) },
                    onGoKontakion = { passage, title -> openPassage(state, session, nav, passage, title) },
                    onGoCircumstances = { nav.go(Screen.Circumstances) },
                    onGoMemory = { nav.go(Screen.Memory) },
                    onGoCreed = { nav.go(Screen.Creed) }
                )
                Screen.Tab.Listen -> ListenScreen(
                    state = state,
                    onOpenBook = { book ->
                        nav.go(Screen.BookChapters(book))
                        library.openBook(book)
                    },
                    onListen = library::stopPlayback,
                    onListenMode = { nav.go(Screen.ListenMode) }
                )
                is Screen.BookChapters -> BookChaptersScreen(
                    book = screen.book,
                    state = state,
                    onBack = { nav.back() },
                    onChapter = { ref ->
                        nav.go(Screen.ChapterDetail(ref))
                        library.openChapter(ref)
                    },
                    onReadChapters = { from, to -> chapterRangeSelected(screen, state, session, nav, from, to) },
                    onListenChapters = { from, to -> bookRangeSelected(screen, library, nav, state, from, to) }
                )
                is Screen.ChapterDetail -> ChapterDetailScreen(
                    ref = screen.ref,
                    state = state,
                    onBack = {
                        nav.back()
                        library.closeChapter()
                    },
                    onRepeat = { verse -> chapterDetailVerseSelected(session, screen, nav, verse) },
                    onPlayVerse = library::playVerse,
                    onRead = { chapterDetailRead(library, screen, nav) },
                    onStopVerse = library::stopPlayback,
                    onContinuous = { chapterDetailPlay(library, screen, state) },
                    onStopContinuous = { chapterDetailStop(library, screen, state) },
                    onRepeatSelection = { from, to ->
                        val s = VerseRef(screen.ref.book, screen.ref.chapter, from)
                        val e = VerseRef(screen.ref.book, screen.ref.chapter, to)
                        openSession(session, nav, s, e, state.canon?.title(s, e), null)
                    },
                    onRepeatVerses = { from, to -> chapterDetailRange(library, screen, nav, from, to) },
                    onListenVerses = { from, to -> chapterDetailReadRange(screen, library, state, from, to) }
                )
                is Screen.Session -> {
                    // Completion is shown within the Session route, not as a separate screen. This
                    // lets Back and the phase effect treat it as the same place.
                    if (ses.phase == SessionViewModel.Phase.COMPLETE) {
                        CompleteScreen(
                            state = ses,
                            onToggleRecipient = session::toggleRecipient,
                            onAddRecipient = session::addRecipient,
                            onHoldEnvelope = session::holdEnvelope,
                            onReleaseEnvelope = session::releaseEnvelope,
                            onDiscardEnvelope = session::discardEnvelope,
                            onSetFlag = { f -> sessionSetFlag(session, library, f) },
                            onFayAgain = session::readAgain,
                            onFayNextChapter = session::readNextChapter,
                            onDone = {
                                nav.popToTab()
                                library.refresh()
                            }
                        )
                    } else {
                        SessionScreen(
                            state = ses,
                            onPresence = session::advance,
                            onSkipCountIn = session::skipCountIn,
                            onHoldMic = session::holdReflection,
                            onReleaseMic = session::releaseReflection,
                            onReadToMe = session::readVerseAgain,
                            onRedoVerse = session::restartVerse,
                            onRedoChapter = session::restartChapter,
                            onPause = session::pauseResume,
                            onExit = session::stop,
                            onCancelReading = { session.stop() }
                        )
                        // The start overlay covers the session screen until start is pressed. Its
                        // Back leaves without starting.
                        if (ses.phase == SessionViewModel.Phase.IDLE) {
                            // A cursor above zero means the reading is partly done. The overlay
                            // then shows the time left and the verse to resume from. At zero it
                            // shows the full reading time and no verse.
                            val remaining = if (ses.cursor > 0) ses.remainingTime else ses.readingTime
                            val startVerse = if (ses.cursor > 0) ses.ref.verse else null
                            StartOverlay(
                                title = ses.title,
                                count = ses.refs.size,
                                status = remaining,
                                verse = startVerse,
                                onStart = { session.start() },
                                onBack = { nav.back() }
                            )
                        }
                    }
                }
                is Screen.CircumstanceDetail -> {
                    // If no circumstance matches the id, the branch below draws nothing for this
                    // screen.
                    val circumstance = state.circumstances.firstOrNull { it.id == screen.id }
                    // Keyed by the circumstance id, so moving to another circumstance starts from
                    // empty lists, not the previous one's entries.
                    val entries = remember(screen.id) { mutableStateOf(emptyList<LibraryViewModel.PlanEntry>()) }
                    val stats = remember(screen.id) { mutableStateOf(emptyMap<String, String>()) }
                    // Re-resolved whenever coverage changes, so progress shown on the detail
                    // screen follows new recordings.
                    LaunchedEffect(screen.id, state.coverage) {
                        circumstance?.let { c ->
                            entries.value = c.passages.map { library.resolve(it) }
                            // Stats are keyed by each entry's start; if two entries start on the
                            // same verse, associate keeps the later one.
                            stats.value = entries.value.associate { it.start.canonical to library.preview(it.start) }
                        }
                    }
                    if (circumstance != null) CircumstanceDetailScreen(
                        plan = circumstance,
                        entries = entries.value,
                        chapterStats = stats.value,
                        packaging = state.packaging,
                        onBack = { nav.back() },
                        onStart = { e -> openSession(session, nav, e.start, e.end, e.title, null) },
                        onSend = { e, _ -> library.requestSend(e.start, e.end, e.subtitle) },
                        onAddMemory = { e -> library.addToMemory(e.start, e.end, e.subtitle) }
                    )
                }
                Screen.Circumstances -> CircumstancesScreen(
                    circumstances = state.circumstances,
                    onBack = { nav.back() },
                    onOpenCircumstance = { c -> nav.go(Screen.CircumstanceDetail(c.id)) }
                )
                is Screen.PsalmList -> {
                    // The list resets when the title changes and is rebuilt when coverage changes.
                    val entries = remember(screen.title) { mutableStateOf(emptyList<LibraryViewModel.PlanEntry>()) }
                    LaunchedEffect(screen.title, state.coverage) {
                        entries.value = screen.psalms.map { library.psalmEntry(it) }
                    }
                    PsalmListScreen(
                        title = screen.title,
                        note = screen.note,
                        entries = entries.value,
                        onBack = { nav.back() },
                        onOpen = { e ->
                            openSession(
                                session, nav, e.start, e.end,
                                e.title, ChapterRef(e.start.book, e.start.chapter)
                            )
                        }
                    )
                }
                // With no liturgy loaded, the list is shown empty, not hidden.
                Screen.Kathismata -> KathismataScreen(
                    kathismata = state.liturgy?.kathismata ?: emptyList(),
                    readTodayNumbers = state.todayKathisma.map { it.n },
                    onBack = { nav.back() },
                    onOpen = { k ->
                        nav.go(
                            Screen.PsalmList(k.label, k.kjvChapters, "Septuagint ${k.lxxLabel}")
                        )
                    }
                )
                Screen.ListenMode -> ListenModeScreen(
                    state = state,
                    onBack = { nav.back() },
                    onStopAndLeave = {
                        library.stopPlayback()
                        nav.back()
                    }
                )
                Screen.Creed -> CreedScreen(
                    state = state,
                    onBack = { nav.back() },
                    onStartRecording = library::startCreedRecording,
                    onStopRecording = library::stopCreedRecording,
                    onPlayRecording = library::playCreed,
                    onStopRecording2 = library::stopPlayback
                )
                // The run is finished and playback stopped before leaving, so neither keeps going
                // after Back.
                Screen.Announce -> AnnounceScreen(
                    state = annState,
                    onBack = {
                        announce.finishRun()
                        announce.stopPlayback()
                        nav.back()
                    },
                    onSelect = announce::select,
                    onStart = announce::startRun,
                    onPresence = announce::advance,
                    onAgain = announce::again,
                    onPrevious = announce::back,
                    onSkip = announce::skip,
                    onFinish = announce::finishRun,
                    onPlay = announce::play,
                    onStopPlayback = announce::stopPlayback,
                    onPreviewVoice = announce::preview,
                    onMic = announce::clearMessage
                )
                Screen.Eothina -> EothinaScreen(
                    eothina = state.liturgy?.eothina ?: emptyList(),
                    recentIndex = state.eothinon?.n,
                    onBack = { nav.back() },
                    onOpen = { e -> openPassage(state, session, nav, e.asPassage(), e.label) }
                )
                // The passage is loaded before navigating so the trainer has its data on its first
                // frame.
                Screen.Memory -> MemoryListScreen(
                    memory = state.memory,
                    onBack = { nav.back() },
                    onOpen = { p -> memory.load(p.id); nav.go(Screen.MemoryTrainer(p.id)) },
                    onForget = { item -> library.removeFromMemory(item.id) }
                )
                is Screen.MemoryTrainer -> {
                    // Reloads the passage when coverage changes as well as when the id changes,
                    // keeping the trainer in step with new recordings.
                    LaunchedEffect(screen.passageId, state.coverage) { memory.load(screen.passageId) }
                    MemoryTrainerScreen(
                        state = memState,
                        onBack = {
                            nav.back()
                            library.refresh()
                        },
                        onStage = memory::setStage,
                        onPlayAll = memory::playAll,
                        onEchoLine = { memory.playLine() },
                        onEchoLineAgain = memory::echoCurrent,
                        onNext = memory::next,
                        onPrevious = memory::previous,
                        onReveal = memory::revealLine,
                        onFadeRound = memory::nextFadeRound,
                        onPeek = memory::peek,
                        onGrade = { grade -> memoryGraded(memory, nav, library, grade) },
                        onPractice = {
                            memState.passage?.let { p ->
                                val a = VerseRef.parseOrNull(p.startRef)
                                // Either ref may fail to parse; a practice session opens only when
                                // both succeed.
                                val b = VerseRef.parseOrNull(p.endRef)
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
                Screen.Settings -> SettingsScreen(
                    state = state,
                    summary = state.coverage?.let { "${it.totalVersesRecorded} verses · ${it.reflectionCount} reflections" }
                        ?: "nothing yet",
                    onBack = { nav.back() },
                    onOpenSub = { page -> nav.go(Screen.SettingsSub(page)) }
                )
                // Setup is handled by the early returns above, so this route draws nothing here.
                Screen.Setup -> {}
            }
        }
        // The tab bar appears only at a tab root. Any pushed screen takes the full height and
        // relies on its own back action.
        if (!nav.canGoBack) {
            TabBar(selected = nav.tab, onSelect = { nav.selectTab(it) })
        }
    }

    // Dialogs & toasts.
    state.pendingShare?.let { share ->
        ShareNoteDialog(share.title, onConfirm = library::confirmShare, onDismiss = library::dismissShare)
    }
    // Dialogs are composed after the main Column, so they draw over the current screen and tab
    // bar.
    state.pendingSend?.let { queued ->
        SendDialog(
            title = queued.title,
            video = state.video,
            showIntro = !state.videoIntroSeen,
            previewVoice = state.previewVoice,
            onPreview = library::readPreviewVoice,
            onConfirm = { to, time, style -> library.confirmSend(to, time, style) },
            onDismiss = library::dismissSend
        )
    }
    state.notice?.let { notice ->
        NoticeDialog(notice, onDismiss = library::clearNotice)
    }
    state.message?.let { msg ->
        LaunchedEffect(msg) {
            // The message clears after 2.5 seconds. A different message restarts the timer because
            // the effect is keyed on its text.
            delay(2500)
            library.clearMessage()
        }
        // Drawn after the Column and the dialogs, so the message sits above all of them at the
        // bottom.
        Box(Modifier.fillMaxSize(), contentAlignment = androidx.compose.ui.Alignment.BottomCenter) {
            Text(
                text = msg,
                modifier = Modifier.padding(VbSpace.m).background(vb.panel).padding(VbSpace.s),
                color = vb.goldSoft,
                style = VbType.bodyItalic
            )
        }
    }
}
