package ca.zenleren.voicebible.ui.announce

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ca.zenleren.voicebible.VoiceBibleApp
import ca.zenleren.voicebible.audio.AudioEnvelope
import ca.zenleren.voicebible.audio.ClipSplitter
import ca.zenleren.voicebible.audio.ContinuousRecorder
import ca.zenleren.voicebible.audio.QueuePlayer
import ca.zenleren.voicebible.audio.ReadingPackager
import ca.zenleren.voicebible.data.AnnouncementStore
import ca.zenleren.voicebible.model.Announcements
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The announcement-word recorder. It asks for the words one at a time.
 *
 * The microphone opens once and stays open for the whole sitting, which lands
 * in a single file. The person marks each word as they say it, and once the
 * sitting ends every marked word is cut from that file and the file is deleted.
 *
 * Every mark is journalled beside the run file, so a sitting that was
 * interrupted is cut from its journal the next time this screen loads.
 *
 * The list of words is assembled from the installed Bible's book names.
 */
class AnnounceViewModel(app: Application) : AndroidViewModel(app) {

    private val graph = (app as VoiceBibleApp).graph
    internal val store: AnnouncementStore = graph.announcements
    private val bible = graph.bible
    private val prefs = graph.prefs

    internal val mic = ContinuousRecorder(app)
    private val player = QueuePlayer(app)

    // Scratch space for the preview; deleted when the view model is cleared.
    private val tmpDir = File(app.cacheDir, "announce").apply { mkdirs() }
    // Durable: runs and their journals live here so that an interrupted
    // sitting can be recovered.
    private val runsDir = File(app.filesDir, RUNS_DIR).apply { mkdirs() }

    // Closed marks of this sitting. The mark for the word being spoken is still
    // open and is held in [wordStartMs]; it does not reach this list until it
    // is closed.
    private val marks = mutableListOf<Mark>()
    private var wordStartMs = -1L

    // The sitting in progress. Null outside a recording.
    private var runFile: File? = null
    // Serialises writes to the journal.
    private val journalLock = Mutex()
    // The newest snapshot handed to the journal, and the newest written: a write launched earlier
    // that takes the lock later does not replace a newer snapshot.
    private var journalSeq = 0
    private var journalWritten = 0
    private var tickJob: Job? = null

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    // Let go of everything, including whatever the person has spoken and not yet
    // cut.
    override fun onCleared() {
        tickJob?.cancel()
        if (_state.value.running) {
            // A sitting still running is closed and cut on its own thread.
            val spare = marks.toList()
            val file = runFile
            // Until its cut is done, recovery in a view model opened meanwhile leaves it alone.
            file?.let { cutting += it }
            // viewModelScope is being cancelled, so the close and cut run on a plain thread
            // instead.
            Thread {
                mic.close(400L)
                if (file != null) try { cutRun(file, spare) } finally { cutting -= file }
            }.start()
        } else {
            // Outside a sitting there is nothing to keep.
            mic.abandon()
        }
        tmpDir.deleteRecursively()
        marks.clear()
        runFile = null
        player.release()
        super.onCleared()
    }

    data class State(
        val terms: List<Announcements.Term> = emptyList(),
        val recorded: Set<String> = emptySet(),

        /** The index of the word on screen. */
        val cursor: Int = 0,

        val running: Boolean = false,
        val saving: Boolean = false,

        val elapsedMs: Long = 0,
        val marked: Int = 0,
        val amplitudes: List<Int> = emptyList(),

        /** The slug of a word being played back, or null. */
        val playing: String? = null,

        /** The joined preview is being played. */
        val previewing: Boolean = false,

        val message: String? = null,
        val loaded: Boolean = false,
    ) {
        val term: Announcements.Term? get() = terms.getOrNull(cursor)
        val nextTerm: Announcements.Term? get() = terms.getOrNull(cursor + 1)
        /**
         * True for any cursor at or past the end, not only exactly on it.
         */
        val isLast: Boolean get() = terms.isNotEmpty() && cursor >= terms.lastIndex

        val doneCount: Int get() = terms.count { it.slug in recorded }
        val total: Int get() = terms.size
        val complete: Boolean get() = total > 0 && terms.all { it.slug in recorded }
        /**
         * An empty list gives 0 rather than dividing by zero.
         */
        val fraction: Float get() = if (total == 0) 0f else (doneCount.toFloat() / total).coerceIn(0f, 1f)

        fun has(slug: String): Boolean = slug in recorded
        fun groupDone(group: Announcements.Group): Int =
            terms.count { it.group == group && it.slug in recorded }

        fun groupTotal(group: Announcements.Group): Int =
            terms.count { it.group == group }
    }

    init {
        viewModelScope.launch {
            // This is set before any sitting can open the microphone.
            mic.noiseSuppression = prefs.settings.first().noiseSuppression
            val canon = bible.canon()
            val terms = Announcements.vocabulary(
                canon.books.map { Announcements.BookName(it.key, it.name) },
            )
            // Off the main thread: sweeping leftover temp files, recovering
            // abandoned runs, and reading what is already recorded.
            val recovered = withContext(Dispatchers.IO) {
                store.sweepTemps()
                recoverRuns()
            }
            // This is read after recovery so that recovered words already count as recorded.
            val recorded = withContext(Dispatchers.IO) { store.recorded() }
            _state.update {
                it.copy(
                    terms = terms, recorded = recorded, loaded = true,
                    message = if (recovered > 0) "kept $recovered ${
                        if (recovered == 1) "word" else "words"
                    } from a sitting that was interrupted" else null,
                    cursor = terms.indexOfFirst { t -> t.slug !in recorded }.coerceAtLeast(0),
                )
            }
        }
    }

    // --- Recovery, off the main thread. ---------------------------------------

    /**
     * Cuts every sitting left in the runs directory from its journalled marks.
     *
     * @return how many words were recovered
     */
    internal fun recoverRuns(): Int =
        runsDir.listFiles { f -> f.isFile && f.name.endsWith(RUN_EXT) && f !in cutting }
            ?.sumOf { run -> cutRun(run, readJournal(journalOf(run))).size }
            ?: 0

    /**
     * The journal is named run.name + ".marks", so it does not end in RUN_EXT and recoverRuns
     * never takes it for a run.
     */
    private fun journalOf(run: File): File = File(run.parentFile, run.name + JOURNAL_EXT)

    // A word and its bounds, on a line: "slug<TAB>startMs<TAB>endMs".
    // Malformed lines are skipped.
    private fun readJournal(journal: File): List<Mark> {
        if (!journal.exists()) return emptyList()
        val out = ArrayList<Mark>()
        for (line in journal.readLines()) {
            val parts = line.split('\t')
            // A slug containing a tab would split into more parts, so its line is skipped.
            if (parts.size != 3) continue
            val start = parts[1].toLongOrNull() ?: continue
            val end = parts[2].toLongOrNull() ?: continue
            out += Mark(parts[0], start, end)
        }
        return out
    }

    private fun journal(snapshot: List<Mark>) {
        // With no sitting open there is nothing to journal.
        val run = runFile ?: return
        val seq = ++journalSeq
        // NonCancellable keeps a write going after the view model is cleared. Each write replaces
        // the whole file with the full list, and a failed write is silently dropped.
        viewModelScope.launch(Dispatchers.IO + NonCancellable) {
            journalLock.withLock {
                if (seq < journalWritten) return@withLock
                journalWritten = seq
                runCatching {
                    journalOf(run).writeText(
                        snapshot.joinToString("\n") { "${it.slug}\t${it.startMs}\t${it.endMs}" },
                    )
                }
            }
        }
    }

    /** Moves the cursor to a word, clamped to the list. */
    fun select(index: Int) {
        val terms = _state.value.terms
        if (terms.isEmpty()) return
        val clamped = index.coerceIn(0, terms.lastIndex)
        // Mid-sitting, the newly selected word starts now.
        if (_state.value.running) wordStartMs = mic.nowMs()
        _state.update { it.copy(cursor = clamped) }
    }

    // --- The run. -------------------------------------------------------------

    /** Begins. The microphone stays open until the person is finished. */
    @Suppress("MissingPermission")
    fun startRun() {
        // Also refuses to start while a previous sitting is still being cut.
        if (_state.value.running || _state.value.saving || _state.value.term == null) return
        stopPlayback()

        // This file exists only until its words have been cut.
        val file = File(runsDir, "run-${System.currentTimeMillis()}$RUN_EXT")
        // On failure runFile stays null and no state changes except the message.
        if (!mic.open(file)) {
            _state.update { it.copy(message = "could not open the microphone") }
            return
        }
        runFile = file
        marks.clear()
        wordStartMs = mic.nowMs()

        _state.update {
            it.copy(
                running = true, elapsedMs = 0, marked = 0,
                amplitudes = emptyList(), message = null,
            )
        }

        tickJob?.cancel()
        tickJob = viewModelScope.launch {
            while (_state.value.running) {
                // 46 levels at 80 ms keep about 3.7 s of meter.
                delay(80)
                val level = mic.currentAmplitude()
                _state.update {
                    it.copy(
                        elapsedMs = mic.nowMs(),
                        amplitudes = (it.amplitudes + level).takeLast(46),
                    )
                }
            }
        }
    }

    /**
     * The word is in the bag. Closes its mark 250 ms past now and moves on to
     * the next word, or finishes the run after the last one.
     */
    fun advance() {
        val s = _state.value
        if (!s.running) return
        val slug = s.term?.slug ?: return

        // The 250 ms is added to the close and also becomes the next word's start, so consecutive
        // marks meet without a gap or overlap.
        val now = mic.nowMs() + 250L
        // A start of -1 means no word is open, and a mark is never recorded with zero or negative
        // length.
        if (wordStartMs >= 0 && now > wordStartMs) {
            // Each slug holds at most one mark, so a word said again replaces its earlier mark.
            marks.removeAll { it.slug == slug }
            marks += Mark(slug, wordStartMs, now)
            // A copy is handed over because the background write runs after marks may have changed
            // again.
            journal(marks.toList())
        }

        if (s.isLast) {
            wordStartMs = -1
            finishRun()
        } else {
            wordStartMs = now
            _state.update { it.copy(cursor = it.cursor + 1, marked = marks.size) }
        }
    }

    /** They missed it. Throws the word away and does not move on — it is still there to be said. */
    fun again() {
        if (!_state.value.running) return
        // The retake starts now, so the missed attempt falls outside the next mark.
        wordStartMs = mic.nowMs()
        // Discard every mark for this word.
        val term = _state.value.term
        if (term != null) {
            marks.removeAll { it.slug == term.slug }
            journal(marks.toList())
            _state.update { it.copy(marked = marks.size) }
        }
    }

    /** Steps back one word. Mid-sitting, the marks of both that word and the current one are dropped. */
    fun back() {
        val s = _state.value
        if (s.cursor <= 0) return
        val previous = s.terms.getOrNull(s.cursor - 1) ?: return
        if (s.running) {
            marks.removeAll { it.slug == previous.slug }
            marks.removeAll { it.slug == s.term?.slug }
            journal(marks.toList())
            // The earlier word is said again from now.
            wordStartMs = mic.nowMs()
        }
        _state.update { it.copy(cursor = it.cursor - 1, marked = marks.size) }
    }

    /** Moves past the current word. Mid-sitting, its mark is dropped. */
    fun skip() {
        val s = _state.value
        if (!s.running) {
            // Outside a sitting the cursor stops at the last word.
            if (!s.isLast) _state.update { it.copy(cursor = it.cursor + 1) }
        } else {
            marks.removeAll { it.slug == s.term?.slug }
            journal(marks.toList())
            if (s.isLast) {
                wordStartMs = -1
                finishRun()
                return
            }
            wordStartMs = mic.nowMs()
            _state.update { it.copy(cursor = it.cursor + 1, marked = marks.size) }
        }
    }

    /** That was the last one. */
    fun finishRun() {
        if (!_state.value.running) return
        val slug = _state.value.term?.slug
        val now = mic.nowMs() + 250L
        // advance and skip set the start to -1 before calling here, so this only closes a mark
        // when finishRun is called directly.
        if (slug != null && wordStartMs >= 0 && now > wordStartMs) {
            marks.removeAll { it.slug == slug }
            marks += Mark(slug, wordStartMs, now)
        }
        wordStartMs = -1
        tickJob?.cancel()

        // Clearing running also ends the tick loop, which checks it on every pass.
        _state.update { it.copy(running = false, saving = true, amplitudes = emptyList()) }
        val taken = marks.toList()
        marks.clear()
        val file = runFile
        // With runFile null, later journal calls do nothing.
        runFile = null
        // Until its cut is done, recovery in a view model opened meanwhile leaves it alone.
        file?.let { cutting += it }

        // The save is not tied to the scope, so the cut finishes even if the screen goes away
        // meanwhile.
        viewModelScope.launch(NonCancellable) {
            val got = withContext(Dispatchers.IO + NonCancellable) {
                mic.close(400L)
                try { cutRun(file, taken) } finally { file?.let { cutting -= it } }
            }
            _state.update {
                it.copy(
                    saving = false, elapsedMs = 0, marked = 0,
                    recorded = it.recorded + got,
                    message = when {
                        // A sitting with no marks ends quietly.
                        taken.isEmpty() -> null
                        got.isEmpty() -> "that run could not be read back — nothing was kept"
                        got.size < taken.size ->
                            "kept ${got.size} of ${taken.size} — the rest could not be cut"
                        else -> "kept ${got.size} ${if (got.size == 1) "word" else "words"}"
                    },
                )
            }
        }
    }

    /**
     * Cuts one sitting into its words, and deletes it together with its journal.
     *
     * The marks decide where each word is; the envelope can only pull a mark's
     * edges in, never move them out of it.
     *
     * @return the slugs that were committed
     */
    private fun cutRun(file: File?, taken: List<Mark>): Set<String> {
        if (file == null || !file.exists() || taken.isEmpty()) {
            // A null file returns here. An existing run with no marks is deleted along with its
            // journal.
            journalOf(file ?: return emptySet()).delete()
            file?.delete()
            return emptySet()
        }

        val envelope = AudioEnvelope.extract(file, ENVELOPE_WINDOW_MS)
        val cuts = taken.mapNotNull { mark ->
            val (start, end) = tighten(mark, envelope)
            if (end - start < MIN_MS) {
                null
            } else {
                ClipSplitter.Cut(start, end, store.tempFile(mark.slug), tag = mark.slug)
            }
        }
        // Every mark was shorter than MIN_MS, so the run is still deleted.
        if (cuts.isEmpty()) {
            journalOf(file).delete()
            file.delete()
            return emptySet()
        }

        val got = LinkedHashSet<String>()
        for (result in ClipSplitter.split(file, cuts)) {
            // Cuts whose tag is not a String are skipped.
            val slug = result.cut.tag as? String ?: continue
            // A slug counts only if the split succeeded, the clip is long enough, and the store
            // accepted it.
            if (result.ok && result.actualDurationMs >= MIN_MS && store.commit(slug)) {
                got += slug
            } else {
                // A failed or too-short cut leaves no temp file behind.
                store.tempFile(slug).delete()
            }
        }
        // The run and its journal are not kept.
        journalOf(file).delete()
        file.delete()
        return got
    }

    /**
     * Trims a marked word to the sound inside it. The loud part is widened over
     * the quieter fade on either side and by a margin before and after, but the
     * result never reaches beyond the mark. If nothing loud is found, or the
     * trimmed span would be too short, the mark is kept as it is.
     */
    private fun tighten(mark: Mark, envelope: FloatArray): Pair<Long, Long> {
        if (envelope.isEmpty()) return mark.startMs to mark.endMs
        val hop = ENVELOPE_WINDOW_MS.toLong()
        // Frame i covers i*50 to (i+1)*50 ms. For example, a mark of 1000 to 2500 ms scans frames
        // 20 through 50. If frames 30 to 38 are loud and the fade reaches 28 and 40, the span is
        // 28*50-120 = 1280 to 41*50+380 = 2430 ms.
        val first = (mark.startMs / hop).toInt().coerceIn(0, envelope.lastIndex)
        // This is clamped to at least first, so the scan covers at least one frame even when the
        // mark ends past the envelope.
        val last = (mark.endMs / hop).toInt().coerceIn(first, envelope.lastIndex)

        var loud = -1
        var loudEnd = -1
        for (i in first..last) {
            if (envelope[i] >= SOUND_FLOOR) {
                if (loud < 0) loud = i
                loudEnd = i
            }
        }

        // Nothing inside the mark was loud enough; keep the mark as it is.
        if (loud < 0) return mark.startMs to mark.endMs

        // Extend over the quieter fade on either side of the loud part.
        var a = loud
        while (a > first && envelope[a - 1] >= FADE_FLOOR) a--
        var b = loudEnd
        while (b < last && envelope[b + 1] >= FADE_FLOOR) b++

        val start = (a * hop - LEAD_IN_MS).coerceAtLeast(mark.startMs)
        // b + 1 because frame b runs to the end of its window, not its start.
        val end = ((b + 1) * hop + TAIL_MS).coerceAtMost(mark.endMs)
        // Falling back to the whole mark means a span can only shrink, never shrink below MIN_MS.
        return if (end - start < MIN_MS) mark.startMs to mark.endMs else start to end
    }

    // --- Maintenance on words already made. -----------------------------------

    /** Puts a recorded word up to be done again by selecting it. */
    fun rerecord(slug: String) {
        val i = _state.value.terms.indexOfFirst { it.slug == slug }
        if (i >= 0) select(i)
    }

    fun delete(slug: String) {
        store.delete(slug)
        _state.update { it.copy(recorded = it.recorded - slug) }
    }

    fun play(slug: String) {
        if (_state.value.running) return
        val file = store.file(slug)
        if (!file.exists()) return
        val label = _state.value.terms.find { it.slug == slug }?.label ?: slug
        player.playOne(
            QueuePlayer.Item(label, file, QueuePlayer.Item.Kind.VERSE, durationMs = 0),
        )
        _state.update { it.copy(playing = slug) }
    }

    fun stopPlayback() {
        player.stop()
        _state.update { it.copy(playing = null, previewing = false) }
    }

    // --- Knowing whether it worked. -------------------------------------------

    /**
     * Plays one sentence in their own voice, joined from the recordings they
     * have made.
     */
    fun preview() {
        if (_state.value.running) return
        val canon = bible.canonOrNull() ?: return
        val psalms = canon.book("Psalms") ?: return
        val seq = Announcements.intro(psalms.key, psalms.chapterCount, 23, 1, 6)

        val parts = store.parts(seq)
        // Nothing is joined unless at least one needed part exists.
        if (parts.isEmpty()) {
            _state.update { it.copy(message = "say Psalms, chapter, verses, to, and 1, 6 and 23 first") }
            return
        }

        viewModelScope.launch {
            val out = File(tmpDir, "preview.m4a")
            val packaged = withContext(Dispatchers.IO) {
                ReadingPackager.join(parts, out)
            }
            val file = packaged.file
            if (packaged.ok && file != null) {
                player.playOne(
                    QueuePlayer.Item("Psalms 23:1-6", file, QueuePlayer.Item.Kind.VERSE, packaged.durationMs),
                )
                _state.update { it.copy(previewing = true, message = null) }
            } else {
                _state.update { st ->
                    st.copy(message = packaged.error ?: "could not join the words")
                }
            }
        }
    }

    fun clearMessage() = _state.update { it.copy(message = null) }

    private data class Mark(val slug: String, val startMs: Long, val endMs: Long)

    private companion object {
        // Runs that a view model is still cutting, in the background save or the cleanup thread.
        val cutting: MutableSet<File> = ConcurrentHashMap.newKeySet()

        // Width of one envelope frame.
        const val ENVELOPE_WINDOW_MS = 50

        // Level a frame must reach to count as sound.
        const val SOUND_FLOOR = 0.16f

        // Level the fade around the sound may fall to and still be kept.
        const val FADE_FLOOR = 0.05f

        // A cut shorter than this is discarded.
        const val MIN_MS: Long = 200

        // Margins kept before and after the sound.
        const val LEAD_IN_MS: Long = 120
        const val TAIL_MS: Long = 380

        const val RUNS_DIR = "announce-runs"
        const val RUN_EXT = ".m4a"
        const val JOURNAL_EXT = ".marks"
    }
}
