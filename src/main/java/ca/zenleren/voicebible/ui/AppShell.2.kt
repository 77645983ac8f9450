package ca.zenleren.voicebible.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ca.zenleren.voicebible.audio.QueuePlayer
import ca.zenleren.voicebible.data.db.MemoryGrade
import ca.zenleren.voicebible.data.plan.PlanRepository
import ca.zenleren.voicebible.model.ChapterRef
import ca.zenleren.voicebible.model.VerseRef
import ca.zenleren.voicebible.ui.library.LibraryViewModel
import ca.zenleren.voicebible.ui.memory.MemoryViewModel
import ca.zenleren.voicebible.ui.session.SessionViewModel

fun onReaderNamed(
    onReaderName: (String, Int, Int, String?) -> Unit,
    library: LibraryViewModel,
    libraryState: State<LibraryViewModel.State>,
    readerPrompt: MutableState<Boolean>,
    name: String, wpm: Int, pledge: Int, recipient: String?,
) {
    // A blank name falls back to the reader name already stored
    val entered = name.ifBlank { libraryState.value.readerName }
    // The prompt is closed and the library refreshed only after the name callback runs.
    onReaderName(entered, wpm, pledge, recipient)
    readerPrompt.value = false
    library.refresh()
}

fun DisposableEffectScope.observeSessionLifecycle(
    lifecycleOwner: LifecycleOwner,
    sessionVm: SessionViewModel,
): DisposableEffectResult {
    // Only ON_STOP is acted on. Other lifecycle events are ignored.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) sessionVm.onBackgrounded()
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // The observer is removed on dispose so it never outlives the effect.
    return LifecycleObserverDisposable(lifecycleOwner, observer)
}

fun onSessionBack(
    nav: Navigator,
    sessionVm: SessionViewModel,
    sessionState: State<SessionViewModel.State>,
) {
    // Back stops playback instead of leaving only while the Session screen shows a phase other
    // than IDLE or COMPLETE; otherwise it navigates back.
    val inPlayback = nav.current is Screen.Session &&
        sessionState.value.phase != SessionViewModel.Phase.IDLE &&
        sessionState.value.phase != SessionViewModel.Phase.COMPLETE
    if (inPlayback) sessionVm.stop() else nav.back()
}

fun openSession(
    sessionVm: SessionViewModel,
    nav: Navigator,
    start: VerseRef,
    end: VerseRef,
    title: String?,
    chapter: ChapterRef?,
) {
    // With a chapter, the session opens at the start verse and the end and title are not passed to
    // the view model, though the screen still receives them.
    if (chapter != null) sessionVm.openChapter(chapter, start.verse) else sessionVm.openPassage(start, end, title)
    nav.go(Screen.Session(start, end, title, chapter))
}

fun openPassage(
    libraryState: State<LibraryViewModel.State>,
    sessionVm: SessionViewModel,
    nav: Navigator,
    p: PlanRepository.Passage,
    displayTitle: String,
) {
    val canon = libraryState.value.canon
    // With no canon, or an unknown book, the verse count falls back to 1 and is handed to
    // endVerseOr.
    val count = canon?.book(p.book)?.verseCount(p.chapter) ?: 1
    val start = p.start()
    val end = p.endVerseOr(count)
    openSession(sessionVm, nav, start, end,
        displayTitle.ifBlank { null },
        if (p.isWholeChapter) ChapterRef(p.book, p.chapter) else null)
}

fun startQuickSession(library: LibraryViewModel, sessionVm: SessionViewModel, nav: Navigator, minutes: Int) {
    library.quickStart(minutes) { pick ->
        openSession(sessionVm, nav, pick.start, pick.end, pick.title, pick.chapter)
    }
}

fun openBookChapterSession(
    screen: Screen,
    libraryState: State<LibraryViewModel.State>,
    sessionVm: SessionViewModel,
    nav: Navigator,
    chapterFrom: Int,
    chapterThrough: Int,
) {
    val canon = libraryState.value.canon
    // The screen must be BookChapters, or the cast throws.
    val book = (screen as Screen.BookChapters).book
    // The span ends at the last verse of the final chapter, so chapters 3 through 5 run from 3:1
    // to 5:N. Without a loaded canon the end verse falls back to 1.
    val endCount = canon?.book(book)?.verseCount(chapterThrough) ?: 1
    openSession(sessionVm, nav,
        VerseRef(screen.book, chapterFrom, 1),
        VerseRef(screen.book, chapterThrough, endCount),
        if (chapterFrom == chapterThrough) "${screen.book} $chapterFrom" else "${screen.book} $chapterFrom–$chapterThrough",
        if (chapterFrom == chapterThrough) ChapterRef(screen.book, chapterFrom) else null)
}

fun playBookChapterSpan(
    screen: Screen,
    library: LibraryViewModel,
    nav: Navigator,
    libraryState: State<LibraryViewModel.State>,
    from: Int,
    through: Int,
) {
    val canon = libraryState.value.canon
    val book = (screen as Screen.BookChapters).book
    val endCount = canon?.book(book)?.verseCount(through) ?: 1
    library.playSpan(VerseRef(screen.book, from, 1), VerseRef(screen.book, through, endCount), QueuePlayer.Mode.WITH_REFLECTIONS)
    nav.go(Screen.ListenMode)
}

fun openChapterSession(
    sessionVm: SessionViewModel,
    screen: Screen,
    nav: Navigator,
    verse: Int,
) {
    // The screen must be ChapterDetail, or the cast throws. Start and end are both the chosen
    // verse.
    sessionVm.openChapter((screen as Screen.ChapterDetail).ref, verse)
    nav.go(Screen.Session(
        VerseRef(screen.ref.book, screen.ref.chapter, verse),
        VerseRef(screen.ref.book, screen.ref.chapter, verse),
        null, screen.ref))
}

fun playChapterListen(
    library: LibraryViewModel,
    screen: Screen,
    nav: Navigator,
) {
    library.playChapter((screen as Screen.ChapterDetail).ref, QueuePlayer.Mode.WITH_REFLECTIONS)
    nav.go(Screen.ListenMode)
}

fun sendChapter(
    library: LibraryViewModel,
    screen: Screen,
    libraryState: State<LibraryViewModel.State>,
) {
    val vs = libraryState.value.verses
    // An empty verse list returns without sending anything.
    val chStart = vs.firstOrNull()?.ref ?: return
    val chEnd = vs.lastOrNull()?.ref ?: return
    val canon = libraryState.value.canon
    // The canonical reference is used when there is no canon or it gives no title.
    val title = canon?.title((screen as Screen.ChapterDetail).ref) ?: (screen as Screen.ChapterDetail).ref.canonical
    library.requestSend(chStart, chEnd, title)
}

fun addChapterToMemory(
    library: LibraryViewModel,
    screen: Screen,
    libraryState: State<LibraryViewModel.State>,
) {
    val vs = libraryState.value.verses
    // An empty verse list returns without adding anything to memory.
    val chStart = vs.firstOrNull()?.ref ?: return
    val chEnd = vs.lastOrNull()?.ref ?: return
    val canon = libraryState.value.canon
    val title = canon?.title((screen as Screen.ChapterDetail).ref) ?: (screen as Screen.ChapterDetail).ref.canonical
    library.addToMemory(chStart, chEnd, title)
}

fun playChapterSpan(
    library: LibraryViewModel,
    screen: Screen,
    nav: Navigator,
    a: Int,
    b: Int,
) {
    library.playSpan(
        VerseRef((screen as Screen.ChapterDetail).ref.book, screen.ref.chapter, a),
        VerseRef(screen.ref.book, screen.ref.chapter, b),
        QueuePlayer.Mode.WITH_REFLECTIONS)
    nav.go(Screen.ListenMode)
}

fun sendChapterSpan(
    screen: Screen,
    library: LibraryViewModel,
    libraryState: State<LibraryViewModel.State>,
    a: Int,
    b: Int,
) {
    val spanStart = VerseRef((screen as Screen.ChapterDetail).ref.book, screen.ref.chapter, a)
    val spanEnd = VerseRef(screen.ref.book, screen.ref.chapter, b)
    val canon = libraryState.value.canon
    library.requestSend(spanStart, spanEnd, canon?.title(spanStart, spanEnd) ?: spanStart.canonical)
}

fun sendSessionFile(
    sessionVm: SessionViewModel,
    library: LibraryViewModel,
    packForRecipient: Boolean,
) {
    sessionVm.send(packForRecipient) { file, title -> library.share(file, title) }
}

fun gradeMemory(
    memoryVm: MemoryViewModel,
    nav: Navigator,
    library: LibraryViewModel,
    grade: MemoryGrade,
) {
    // Navigation back and the refresh run only when grading calls its completion.
    memoryVm.grade(grade) { nav.back(); library.refresh() }
}
