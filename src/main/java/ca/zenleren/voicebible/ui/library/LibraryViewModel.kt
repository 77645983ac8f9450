/*
 * Holds everything the library screens read in one State object inside a MutableStateFlow, fed by
 * the stored settings, the coverage snapshot, the database and the player. Loads run in
 * viewModelScope. refresh re-reads coverage, memory and the plan, then reopens the last opened
 * book and chapter, so the lists follow new recordings. Playback builds a queue of verse takes and
 * reflections, and a watcher coroutine copies the player's position into State every 100 ms until
 * it stops. Sends and shares take two steps: a request stores a pending item for a dialog, and
 * confirm or dismiss clears it.
 */
package ca.zenleren.voicebible.ui.library

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import ca.zenleren.voicebible.VoiceBibleApp
import ca.zenleren.voicebible.audio.MemoRecorder
import ca.zenleren.voicebible.audio.QueuePlayer
import ca.zenleren.voicebible.data.ClipStore
import ca.zenleren.voicebible.data.UpdateChecker
import ca.zenleren.voicebible.data.coverage.CoverageRepository
import ca.zenleren.voicebible.data.db.MemoryPassage
import ca.zenleren.voicebible.data.db.ReflectionRow
import ca.zenleren.voicebible.data.memory.MemoryScheduler
import ca.zenleren.voicebible.data.plan.FirstHour
import ca.zenleren.voicebible.data.plan.PlanRepository
import ca.zenleren.voicebible.data.prefs.VbPrefs
import ca.zenleren.voicebible.data.prefs.VbSettings
import ca.zenleren.voicebible.data.prefs.VideoStyleChoice
import ca.zenleren.voicebible.data.send.SendService
import ca.zenleren.voicebible.data.text.BibleRepository
import ca.zenleren.voicebible.data.text.Canon
import ca.zenleren.voicebible.model.ChapterRef
import ca.zenleren.voicebible.model.Formulas
import ca.zenleren.voicebible.model.Reminder
import ca.zenleren.voicebible.model.VerseRef
import ca.zenleren.voicebible.notify.ReminderScheduler
import java.io.File
import java.util.Calendar
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The library as the screens see it: what is in the reader's voice, the plan
 * for the day, playback of what was recorded, memory work, sending and the
 * settings that live outside a reading session.
 */
class LibraryViewModel(app: Application) : AndroidViewModel(app) {

    /** A passage of the plan with how much of it is in the reader's voice. */
    data class PlanEntry(
        val start: VerseRef,
        val end: VerseRef,
        /** The plan's own name for it, or the reference when it has none. */
        val title: String,
        /** The reference, e.g. "Psalm 23" or "Romans 8:31–39". */
        val subtitle: String,
        val recorded: Int,
        val total: Int,
        /** "3 min" at the reader's pace; "" for no words. */
        val readingTime: String,
    ) {
        /**
         * A passage with no verses is never complete, even though 0 >= 0.
         */
        val isComplete: Boolean get() = total > 0 && recorded >= total

        /** "in your voice", "2 of 6", or "" when nothing is recorded yet. */
        val coverageLabel: String
            get() = when {
                isComplete -> "in your voice"
                // Example: 2 of 6 verses recorded shows "2 of 6", and 6 of 6 shows "in your
                // voice".
                recorded > 0 -> "$recorded of $total"
                else -> ""
            }
    }

    /** One chapter of the open book. */
    data class ChapterListing(
        val ref: ChapterRef,
        val state: CoverageRepository.ChapterState,
        val recorded: Int,
        val verses: Int,
        /** Reading time at the reader's pace, in whole minutes rounded up. */
        val minutes: Int,
    )

    /** One verse of the open chapter. */
    data class VerseListing(
        val ref: VerseRef,
        val text: String,
        val isRecorded: Boolean,
        /** Length of the take; null when there is none. */
        val durationMs: Long?,
        /** The reflections spoken after this verse, in their order. */
        val reflections: List<ReflectionRow>,
    )

    /** What listen mode shows while one queue item plays. */
    data class ListenCard(
        val reference: String?,
        val text: String,
        val isReflection: Boolean,
    )

    /** A passage waiting for the send dialog. */
    data class PendingSend(val start: VerseRef, val end: VerseRef, val title: String)

    /** A built file waiting for the note dialog before it is shared. */
    data class PendingShare(val file: File, val title: String)

    /** A reading chosen to fit a few minutes; [chapter] is set when it is one whole chapter. */
    data class QuickPick(val start: VerseRef, val end: VerseRef, val title: String, val chapter: ChapterRef?)

    /**
     * Every change is a copy made through _state.update. update retries on conflict, so coroutines
     * writing different fields at once do not lose each other's changes.
     */
    data class State(
        val coverage: CoverageRepository.Snapshot? = null,
        val wpm: Int = VbSettings.DEFAULT_WPM,
        val readerName: String = "",
        val recipients: List<String> = emptyList(),
        val video: VideoStyleChoice = VideoStyleChoice(),
        val videoIntroSeen: Boolean = false,
        /** Where the reader left off. */
        val cursor: VerseRef? = null,

        /** The chapters of the book last opened. */
        val chapters: List<ChapterListing> = emptyList(),
        /** The verses of the chapter open; empty once it is closed. */
        val verses: List<VerseListing> = emptyList(),

        val liturgy: PlanRepository.Liturgy? = null,
        val todayKathisma: List<PlanRepository.Kathisma> = emptyList(),
        /** This week's Resurrection Gospel; null between Pascha and All Saints. */
        val eothinon: PlanRepository.Eothinon? = null,
        val circumstances: List<PlanRepository.Circumstance> = emptyList(),
        val firstHour: List<PlanEntry> = emptyList(),
        val memory: List<MemoryPassage> = emptyList(),
        val memoryDue: Int = 0,

        val playing: Boolean = false,
        val playingLabel: String = "",
        val listenCards: List<ListenCard> = emptyList(),
        val listenIndex: Int = 0,
        /** Position within the item playing. */
        val listenPositionMs: Long = 0,
        /** Whole-queue progress, 0..1. */
        val listenProgress: Float = 0f,
        /** Loudness of the item playing, one level per 50 ms. */
        val listenLevels: FloatArray = FloatArray(0),

        /** Length of the Creed recording; null until there is one. */
        val creedMs: Long? = null,
        val creedRecording: Boolean = false,
        val creedElapsedMs: Long = 0,

        /** Loudness of a recording of the reader, for the video style preview. */
        val previewVoice: FloatArray? = null,
        val pendingSend: PendingSend? = null,
        val pendingShare: PendingShare? = null,
        /** A send is being built. */
        val packaging: Boolean = false,
        /** Shown in a dialog until dismissed. */
        val notice: String? = null,
        /** Shown briefly over the screen. */
        val message: String? = null,
        /** The stored settings, as the settings pages show them. */
        val settings: VbSettings = VbSettings(),
    ) {
        // These read through coverage, and give 0 or an empty label until the first snapshot is
        // stored.
        val canon: Canon? get() = coverage?.canon
        val totalChapters: Int get() = coverage?.canon?.totalChapters ?: 0
        val chaptersDone: Int get() = coverage?.totalChaptersComplete ?: 0
        val percent: Int get() = coverage?.percent ?: 0
        val voiceLabel: String get() = coverage?.voiceLabel.orEmpty()
        val firstHourDone: Int get() = firstHour.count { it.isComplete }
    }

    /**
     * The cast requires the Application to be VoiceBibleApp.
     */
    private val graph = (app as VoiceBibleApp).graph
    private val db = graph.db
    internal val prefs: VbPrefs = graph.prefs
    internal val store: ClipStore = graph.clipStore
    internal val bible: BibleRepository = graph.bible
    internal val sends: SendService = graph.sends

    /**
     * The player is built on first use. The isInitialized checks in stopPlayback and onCleared
     * avoid building one just to stop or release it.
     */
    private val playerLazy = lazy { QueuePlayer(app) }
    private val player get() = playerLazy.value
    /**
     * The one coroutine copying player progress into State. Each new play cancels the previous
     * one.
     */
    private var watchJob: Job? = null

    private val creedRecorder = MemoRecorder(app)
    /**
     * The kept Creed recording. Its length is what creedMs reports.
     */
    private val creedFile = File(app.filesDir, "creed.m4a")
    // A new take is kept aside until it is good, so a failed one leaves the old Creed in place.
    private val creedTake = File(app.filesDir, "creed-take.m4a")

    // What refresh opens again, so the open screens follow new recordings.
    private var openedBook: String? = null
    private var openedChapter: ChapterRef? = null

    internal val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // Each emission copies only the settings-backed fields and leaves coverage, the lists
            // and playback untouched. A cursor that fails to parse becomes null.
            prefs.settings.collect { s ->
                creedRecorder.noiseSuppression = s.noiseSuppression
                _state.update {
                    it.copy(
                        wpm = s.wpm, readerName = s.recipient, recipients = s.recipients,
                        video = s.video, videoIntroSeen = s.videoIntroSeen,
                        cursor = s.cursorRef?.let(VerseRef::parseOrNull), settings = s,
                    )
                }
            }
        }
        // The first load starts as soon as the model is created, so the screens get coverage and
        // the plan without asking.
        refresh()
    }

    override fun onCleared() {
        // The recorder and player hold resources outside viewModelScope, so they are stopped here
        // rather than left to the scope's cancellation.
        watchJob?.cancel()
        creedRecorder.cancel()
        if (playerLazy.isInitialized()) player.release()
        super.onCleared()
    }

    // ---- Coverage and the plan ----

    /** Reads coverage, memory work and the plan again, and the open book and chapter. */
    fun refresh() {
        // Coverage is stored in State first, because loadPlan's entries and the reopened book read
        // it from there.
        viewModelScope.launch {
            val coverage = graph.coverage.snapshot()
            val memory = db.memory().all()
            val due = db.memory().due(System.currentTimeMillis()).size
            // Reading the Creed file is file work, so it runs on the IO dispatcher.
            val creedMs = withContext(Dispatchers.IO) { runDurationOfFile(creedFile) }
            _state.update { it.copy(coverage = coverage, memory = memory, memoryDue = due, creedMs = creedMs) }
            loadPlan()
            // Reopening refills the chapter and verse lists against the new coverage. openChapter
            // also re-reads the takes from the database.
            openedBook?.let { openBook(it) }
            openedChapter?.let { openChapter(it) }
        }
    }

    private suspend fun loadPlan() {
        val liturgy = graph.plan.liturgy()
        // When no Eothinon entry carries this number, firstOrNull leaves eothinon null.
        val number = PlanRepository.eothinonNumber(System.currentTimeMillis())
        // The First Hour entries are rebuilt on every load, so their recorded counts follow the
        // latest coverage.
        val firstHour = FirstHour.entries.map { entry(it.title, it.passage) }
        _state.update {
            it.copy(
                liturgy = liturgy,
                todayKathisma = liturgy.kathismaFor(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)),
                eothinon = liturgy.eothina.firstOrNull { e -> e.n == number },
                circumstances = graph.plan.circumstances(),
                firstHour = firstHour,
            )
        }
    }

    /** A plan passage with its coverage and reading time. */
    suspend fun resolve(passage: PlanRepository.Passage): PlanEntry = entry(passage.title, passage)

    /** Psalm [n] (KJV numbering) as a plan entry. */
    suspend fun psalmEntry(n: Int): PlanEntry = entry("", PlanRepository.Passage("Psalms", n, null, null))

    /** The text of the verse a passage opens with. */
    suspend fun preview(start: VerseRef): String = bible.text(start)

    /**
     * An open-ended passage runs to its chapter's last verse, or verse 1 when the book is missing.
     * recorded is 0 until a snapshot exists. Example: Psalm 23 with 4 of its 6 verses kept gives
     * recorded 4 and total 6, and a blank title falls back to the reference "Psalm 23".
     */
    private suspend fun entry(title: String, passage: PlanRepository.Passage): PlanEntry {
        val canon = bible.canon()
        val start = passage.start()
        val end = passage.endVerseOr(canon.book(passage.book)?.verseCount(passage.chapter) ?: 1)
        val refs = canon.expand(start, end)
        val coverage = _state.value.coverage
        val reference = canon.title(start, end)
        return PlanEntry(
            start, end,
            title = title.ifBlank { reference },
            subtitle = reference,
            recorded = refs.count { coverage?.isRecorded(it) == true },
            total = refs.size,
            readingTime = Formulas.readingTimeLabel(bible.wordCount(start, end), _state.value.wpm),
        )
    }

    /**
     * Picks a reading of about [minutes] at the reader's pace, from where they left off
     * (or the first verse of the canon), and hands it to [onPick].
     */
    fun quickStart(minutes: Int, onPick: (QuickPick) -> Unit) {
        viewModelScope.launch {
            val canon = bible.canon()
            val last = canon.books.last()
            // Without a cursor, the pick starts at chapter 1, verse 1 of the first book.
            val start = _state.value.cursor ?: VerseRef(canon.books.first().name, 1, 1)
            // Example: 150 wpm for 5 minutes is a budget of 750 words.
            val budget = Formulas.wordsPerSitting(_state.value.wpm, minutes)
            val refs = mutableListOf<VerseRef>()
            var words = 0
            // The first verse is always taken; after it, verses are added while they fit.
            for (ref in canon.expand(start, VerseRef(last.name, last.chapterCount, last.verseCount(last.chapterCount)))) {
                // Words are counted as the span grows, and the verse that crosses the budget is
                // left out. Verses of 300, 300 and 200 words against 750 take the first two: the
                // running total goes 300, 600, then 800 breaks.
                words += Formulas.countWords(bible.text(ref))
                if (refs.isNotEmpty() && words > budget) break
                refs += ref
            }
            // No verses means no pick, and onPick is not called.
            val end = refs.lastOrNull() ?: return@launch
            // whole is true only when the span starts at verse 1 and ends on the last verse of
            // that same chapter, so the pick can be offered as the chapter itself.
            val whole = start.verse == 1 && end.chapterRef == start.chapterRef &&
                end.verse == canon.book(end.book)?.verseCount(end.chapter)
            onPick(QuickPick(start, end, canon.title(start, end), if (whole) start.chapterRef else null))
        }
    }

    // ---- Books and chapters ----

    fun openBook(book: String) {
        // openedBook is set before the load, so refresh reopens the book even when this load
        // returns early.
        openedBook = book
        viewModelScope.launch {
            val b = bible.canon().book(book) ?: return@launch
            // Uses the snapshot in State when there is one, and otherwise takes one now, for the
            // case where refresh has not filled it yet.
            val coverage = _state.value.coverage ?: graph.coverage.snapshot()
            val wpm = _state.value.wpm
            // Example: 620 words at 150 wpm is 4.13, shown as 5 minutes. A chapter the repository
            // cannot load counts 0 words.
            val chapters = (1..b.chapterCount).map { n ->
                val ref = ChapterRef(book, n)
                val words = bible.chapter(ref)?.wordCount ?: 0
                ChapterListing(
                    ref, coverage.state(ref), coverage.versesRecordedIn(ref), b.verseCount(n),
                    minutes = ceil(words.toDouble() / wpm).toInt(),
                )
            }
            _state.update { it.copy(chapters = chapters) }
        }
    }

    fun openChapter(ref: ChapterRef) {
        openedChapter = ref
        viewModelScope.launch {
            val chapter = bible.chapter(ref) ?: return@launch
            // Only playable takes are used, keyed by canonical reference text so each verse finds
            // its take by string.
            val clips = db.clips().all().filter { it.isPlayable }.associateBy { it.ref }
            // The colon keeps "John 3" from taking in John 30's reflections.
            val reflections = db.reflections().forChapter("${ref.canonical}:")
                .sortedWith(ReflectionOrdinalComparator())
                .groupBy { it.afterRef }
            // Every verse of the chapter is listed whether or not it has a take. Without one,
            // durationMs stays null.
            val verses = chapter.verseRefs.map { v ->
                val clip = clips[v.canonical]
                VerseListing(v, chapter.text(v.verse), clip != null, clip?.durationMs, reflections[v.canonical].orEmpty())
            }
            _state.update { it.copy(verses = verses) }
        }
    }

    fun closeChapter() {
        // Clearing openedChapter stops refresh from reopening it. The chapter list is left as it
        // is.
        openedChapter = null
        _state.update { it.copy(verses = emptyList()) }
    }

    // ---- Listening ----

    fun playVerse(ref: VerseRef) = playSpan(ref, ref, QueuePlayer.Mode.VERSES_ONLY)

    fun playChapter(ref: ChapterRef, mode: QueuePlayer.Mode) {
        viewModelScope.launch {
            // Reflections are fetched by the chapter's "Book N:" prefix and sorted, and versesOf
            // supplies the verses to walk.
            val reflections = db.reflections().forChapter("${ref.canonical}:")
                .sortedWith(ReflectionOrdinalComparator())
            playVerses(bible.canon().versesOf(ref), reflections, mode)
        }
    }

    fun playSpan(start: VerseRef, end: VerseRef, mode: QueuePlayer.Mode) {
        viewModelScope.launch {
            val refs = bible.canon().expand(start, end)
            val wanted = refs.map { it.canonical }.toSet()
            // All reflections are loaded and filtered by the set of verses, since a span from
            // expand can cross chapters while the prefix query covers one.
            val reflections = db.reflections().all().filter { it.afterRef in wanted }
                .sortedWith(ReflectionOrdinalComparator())
            playVerses(refs, reflections, mode)
        }
    }

    /** Queues each verse's take, then its [reflections] (already in order), as [mode] allows. */
    private suspend fun playVerses(refs: List<VerseRef>, reflections: List<ReflectionRow>, mode: QueuePlayer.Mode) {
        val clips = db.clips().all().filter { it.isPlayable }.associateBy { it.ref }
        // Unplayable reflections are dropped here. groupBy keeps the sorted order within each
        // verse.
        val after = reflections.filter { it.isPlayable }.groupBy { it.afterRef }
        val items = mutableListOf<QueuePlayer.Item>()
        val cards = mutableListOf<ListenCard>()
        for (ref in refs) {
            val clip = clips[ref.canonical]
            // REFLECTIONS_ONLY skips the takes, VERSES_ONLY skips the reflections through the
            // continue below, and any other mode queues both, take first. Example: John 3:16 with
            // one reflection gives two items in that order.
            if (clip != null && mode != QueuePlayer.Mode.REFLECTIONS_ONLY) {
                items += QueuePlayer.Item(
                    ref.canonical, store.resolve(clip.path), QueuePlayer.Item.Kind.VERSE, clip.durationMs,
                )
                // Cards are added alongside items one for one, so a card's index matches its
                // item's place in the queue.
                cards += ListenCard(ref.canonical, bible.text(ref), isReflection = false)
            }
            if (mode == QueuePlayer.Mode.VERSES_ONLY) continue
            for (r in after[ref.canonical].orEmpty()) {
                items += QueuePlayer.Item(
                    "a reflection on ${ref.canonical}", store.resolve(r.path), QueuePlayer.Item.Kind.REFLECTION, r.durationMs,
                )
                cards += ListenCard(ref.canonical, r.transcript.orEmpty(), isReflection = true)
            }
        }
        // An empty queue leaves whatever is playing untouched.
        if (items.isNotEmpty()) play(items, cards)
    }

    private fun play(items: List<QueuePlayer.Item>, cards: List<ListenCard>) {
        // The old watcher is cancelled first, so it cannot set playing to false once the new queue
        // has started.
        watchJob?.cancel()
        player.play(items)
        _state.update {
            it.copy(
                playing = true, listenCards = cards, listenIndex = 0, listenPositionMs = 0, listenProgress = 0f,
                listenLevels = FloatArray(0),
            )
        }
        watchJob = viewModelScope.launch {
            // shown starts at -1, so the first pass always loads the levels for the first item.
            var shown = -1
            while (true) {
                val index = player.player.currentMediaItemIndex
                // The levels are read once per item, when it starts.
                if (index != shown) {
                    shown = index
                    // Reading the levels is file work, so it runs on the IO dispatcher. The loop
                    // waits for it before the next position update.
                    val levels = withContext(Dispatchers.IO) { readEnvelopeLevels(items[index].file) }
                    _state.update { it.copy(listenLevels = levels) }
                }
                _state.update {
                    it.copy(
                        listenIndex = index, listenPositionMs = player.player.currentPosition,
                        listenProgress = player.queueProgress(), playingLabel = player.positionLabel(),
                    )
                }
                // Ended, stopped or failed; buffering still counts as playing.
                if (!player.player.isPlaying && player.player.playbackState != Player.STATE_BUFFERING) break
                // This 100 ms pause sets how often position and progress are refreshed.
                delay(100)
            }
            // Reached only when the loop breaks. A cancelled watcher never gets here, which is why
            // stopPlayback and play set playing themselves.
            _state.update { it.copy(playing = false) }
        }
    }

    fun stopPlayback() {
        watchJob?.cancel()
        if (playerLazy.isInitialized()) player.stop()
        _state.update { it.copy(playing = false) }
    }

    // ---- The Creed ----

    fun startCreedRecording() {
        // If the recorder fails to start, State is left untouched and no recording is shown.
        if (!creedRecorder.start(creedTake)) return
        _state.update { it.copy(creedRecording = true, creedElapsedMs = 0) }
        viewModelScope.launch {
            // The ticker ends by itself once stop makes isRecording false, and the elapsed time
            // moves in 200 ms steps.
            while (creedRecorder.isRecording) {
                delay(200)
                _state.update { it.copy(creedElapsedMs = creedRecorder.elapsedMs()) }
            }
        }
    }

    /** Keeps the take in place of the old one, unless it is under a second. */
    fun stopCreedRecording() {
        // When stop gives no take, the rename is skipped and creedFile keeps the previous
        // recording.
        val (take, _) = creedRecorder.stop(minMs = 1000)
        take?.renameTo(creedFile)
        // creedMs is read from the file either way, so it matches whichever Creed is now kept.
        _state.update { it.copy(creedRecording = false, creedMs = runDurationOfFile(creedFile)) }
    }

    fun playCreed() {
        // The Creed is queued as a single VERSE item with no cards, so listen mode has no card to
        // show for it.
        val item = QueuePlayer.Item("the Creed", creedFile, QueuePlayer.Item.Kind.VERSE, _state.value.creedMs ?: 0)
        play(listOf(item), emptyList())
    }

    // ---- Memory ----

    fun addToMemory(start: VerseRef, end: VerseRef, title: String) {
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            val coverage = _state.value.coverage
            // Only true when every verse in the span is already recorded. It goes with now to
            // MemoryScheduler.schedule, which returns the starting stage, reps and due time.
            val recorded = bible.canon().expand(start, end).all { coverage?.isRecorded(it) == true }
            val (stage, reps, due) = MemoryScheduler.schedule(now, recorded)
            db.memory().upsert(
                MemoryPassage(
                    startRef = start.canonical, endRef = end.canonical, label = title,
                    stage = stage, reps = reps, dueAt = due, addedAt = now,
                ),
            )
            _state.update { it.copy(message = "$title is kept for memory work") }
            // refresh reloads the memory list and the due count, so the new passage appears.
            refresh()
        }
    }

    fun removeFromMemory(id: Long) {
        viewModelScope.launch {
            db.memory().delete(id)
            refresh()
        }
    }

    // ---- Sending and sharing ----

    fun requestSend(start: VerseRef, end: VerseRef, title: String) {
        // The passage waits in pendingSend until confirmSend or dismissSend clears it.
        _state.update { it.copy(pendingSend = PendingSend(start, end, title)) }
    }

    /** Builds the pending send, with [note] leading the message, and shares it. */
    fun confirmSend(note: String?, asVideo: Boolean, videoChoice: VideoStyleChoice?) {
        // With nothing pending, as after a dismiss or a second tap, confirming does nothing.
        val pending = _state.value.pendingSend ?: return
        // Clearing pendingSend before the build starts means a repeated confirm returns at the
        // line above, so the send is built once.
        _state.update { it.copy(pendingSend = null, packaging = true) }
        // A null note reaches the builder as an empty string.
        viewModelScope.launch { runConfirmSend(videoChoice, this@LibraryViewModel, pending, asVideo, note.orEmpty()) }
    }

    fun dismissSend() {
        _state.update { it.copy(pendingSend = null) }
    }

    /** Asks for a note first; [confirmShare] then shares. */
    fun share(file: File, title: String) {
        _state.update { it.copy(pendingShare = PendingShare(file, title)) }
    }

    fun confirmShare(note: String?) {
        // Clearing pendingShare before sharing means a second confirm finds nothing, so the file
        // is shared once.
        val pending = _state.value.pendingShare ?: return
        _state.update { it.copy(pendingShare = null) }
        sends.share(pending.file, pending.title, note)
    }

    fun dismissShare() {
        _state.update { it.copy(pendingShare = null) }
    }

    /** Shares without asking for a note. */
    fun shareNow(file: File, title: String) {
        sends.share(file, title)
    }

    // ---- Recordings in and out ----

    /** Packs every recording into one archive and hands it to [onReady]. */
    fun exportArchive(onReady: (File, String) -> Unit) {
        viewModelScope.launch {
            val s = prefs.settings.first()
            // The settings are read from storage rather than from State, so the export uses stored
            // values even before the collector's first update.
            val result = graph.exporter.export(bible.canonOrNull(), s.recipient, s.announceChapters, s.chapterBooks)
            val file = result.file
            // onReady gets the archive and its name without the extension. A failed export shows
            // result.error as a brief message instead.
            if (file != null) onReady(file, file.nameWithoutExtension)
            else _state.update { it.copy(message = result.error) }
        }
    }

    fun importArchive(uri: Uri) {
        // All three import paths go through runImport and differ only in the source lambda they
        // pass.
        viewModelScope.launch { runImport({ graph.importer.importZip(uri) }, this@LibraryViewModel) }
    }

    fun importFolder(uri: Uri) {
        viewModelScope.launch { runImport({ graph.importer.importTree(uri) }, this@LibraryViewModel) }
    }

    fun scanForRecordings() {
        viewModelScope.launch { runImport({ graph.importer.scanDevice() }, this@LibraryViewModel) }
    }

    /** The loudness of the reader's latest take, for the video style preview. */
    fun readPreviewVoice() {
        viewModelScope.launch {
            // The newest playable take by recordedAt is used. With no takes, previewVoice stays as
            // it was.
            val clip = db.clips().all().filter { it.isPlayable }.maxByOrNull { it.recordedAt } ?: return@launch
            val levels = withContext(Dispatchers.IO) { readPreviewVoiceLevels(store.resolve(clip.path)) }
            _state.update { it.copy(previewVoice = levels) }
        }
    }

    fun checkForUpdate() {
        viewModelScope.launch {
            val update = UpdateChecker.check(getApplication())
            val notice = when {
                // trim drops the trailing line break when notes is empty.
                update.available -> "Version ${update.versionName} is ready: ${update.url}\n${update.notes}".trim()
                else -> update.error ?: "This is the newest version."
            }
            _state.update { it.copy(notice = notice) }
        }
    }

    fun clearNotice() = _state.update { it.copy(notice = null) }

    fun clearMessage() = _state.update { it.copy(message = null) }

    // ---- Settings ----

    fun setReaderName(name: String) = save { prefs.setRecipient(name) }
    fun addRecipient(name: String) = save { prefs.addRecipient(name) }
    fun removeRecipient(name: String) = save { prefs.removeRecipient(name) }
    fun setTheme(dark: Boolean) = save { prefs.setDarkTheme(dark) }
    fun setPledge(minutes: Int) = save { prefs.setPledge(minutes) }
    fun setVideoStyle(choice: VideoStyleChoice) = save { prefs.setVideoStyle(choice) }
    fun setNoiseSuppression(on: Boolean) = save { prefs.setNoiseSuppression(on) }
    fun setThemeAccent(accent: String) = save { prefs.setThemeAccent(accent) }
    fun setThemeTexture(on: Boolean) = save { prefs.setThemeTexture(on) }
    fun setThemeCandle(on: Boolean) = save { prefs.setThemeCandle(on) }
    fun setAnnounceChapters(on: Boolean) = save { prefs.setAnnounceChapters(on) }
    fun setChapterBooks(on: Boolean) = save { prefs.setChapterBooks(on) }

    /** Stores the reminders, arms each one and disarms the ones taken away. */
    fun setReminders(list: List<Reminder>) = save {
        // The removed reminders are worked out from the stored list before it is overwritten,
        // because after setReminders their ids can no longer be read from storage.
        val gone = prefs.settings.first().reminders.filter { old -> list.none { it.id == old.id } }
        prefs.setReminders(list)
        // Removed reminders are cancelled by id. Then every reminder in the new list is scheduled,
        // including ones already armed.
        gone.forEach { ReminderScheduler.cancel(getApplication(), it.id) }
        ReminderScheduler.scheduleAll(getApplication(), list)
    }

    // The state follows the stored settings through the collector in init.
    private fun save(block: suspend () -> Unit) {
        // Writes run in viewModelScope, so a write still running when the model is cleared is
        // cancelled with it.
        viewModelScope.launch { block() }
    }
}
