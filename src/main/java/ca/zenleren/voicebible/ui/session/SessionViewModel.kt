package ca.zenleren.voicebible.ui.session

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ca.zenleren.voicebible.VoiceBibleApp
import ca.zenleren.voicebible.audio.ClipSplitter
import ca.zenleren.voicebible.audio.MemoRecorder
import ca.zenleren.voicebible.audio.SessionRecorder
import ca.zenleren.voicebible.data.prefs.VbSettings
import ca.zenleren.voicebible.data.send.SendService
import ca.zenleren.voicebible.model.ChapterRef
import ca.zenleren.voicebible.model.Formulas
import ca.zenleren.voicebible.model.VerseRef
import ca.zenleren.voicebible.model.VideoStyle
import java.io.File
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
 * Runs a reading session: choosing what to read, counting in, recording verse
 * by verse, saving the takes and sending the result.
 */
class SessionViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The Application must be a VoiceBibleApp; the cast throws otherwise.
     */
    private val graph = (app as VoiceBibleApp).graph

    private val store = graph.clipStore
    private val db = graph.db
    private val prefs = graph.prefs
    private val bible = graph.bible

    private val recorder = SessionRecorder(app, store)
    private val envelopeRecorder = MemoRecorder(app)
    private val sends = SendService(app, store, db, bible, graph.announcements)

    enum class Phase {
        IDLE,        // nothing being recorded
        COUNT_IN,    // 3, 2, 1 before a verse
        RECORDING,
        PAUSED,
        /**
         * Stopped mid-verse by a long silence or a kept reflection; the
         * speaker chooses what comes next.
         */
        CHOICE,
        SAVING,
        COMPLETE,
    }

    data class State(
        val phase: Phase = Phase.IDLE,

        val scope: Scope? = null,
        /** Index into [scope]'s verses. */
        val cursor: Int = 0,

        val countIn: Int = 0,

        /** Recording time of the whole session, pauses and held reflections left out. */
        val elapsedMs: Long = 0,
        /** This verse's recording time. */
        val takeMs: Long = 0,

        val holdingReflection: Boolean = false,

        val choiceReason: ChoiceReason? = null,

        /** Live mic level, for the meter. */
        val amplitude: Int = 0,
        /** The latest live mic levels, for the waveform. */
        val amplitudes: List<Int> = emptyList(),
        val silentForMs: Long = 0,

        val wpm: Int = VbSettings.DEFAULT_WPM,

        val versesKept: Int = 0,
        val reflectionsKept: Int = 0,
        val recordedMs: Long = 0,

        val error: String? = null,

        // Send sheet
        val recipients: List<String> = emptyList(),
        val chosen: Set<String> = emptySet(),
        val holdingEnvelope: Boolean = false,
        val envelopeMs: Long = 0,
        val packaging: Boolean = false,
        val sentLabel: String? = null,
    ) {
        val refs: List<VerseRef> get() = scope?.refs ?: emptyList()
        val title: String get() = scope?.title ?: "…"

        /**
         * coerceAtLeast(0) keeps the range valid for an empty scope, where coerceIn(0, -1) would
         * throw. With no verses the index is 0 and the Psalms 1:1 fallback is returned.
         */
        val ref: VerseRef get() = refs.getOrElse(cursor.coerceIn(0, (refs.size - 1).coerceAtLeast(0))) {
            VerseRef("Psalms", 1, 1)
        }
        val text: String get() = scope?.text(cursor) ?: ""
        val nextText: String? get() = if (isLastVerse) null else scope?.text(cursor + 1)
        val verseWords: Int get() = Formulas.countWords(text)
        /**
         * True for an empty scope too, so nextText is null and advance never reads refs[cursor +
         * 1].
         */
        val isLastVerse: Boolean get() = refs.isEmpty() || cursor >= refs.lastIndex

        /**
         * With an estimate of 10 000 ms, takeLooksComplete turns true at 8 000 ms of take.
         */
        val estimateMs: Long get() = Formulas.verseDurationMs(verseWords, wpm)

        /** True once the take has run for most of the verse's estimated time. */
        val takeLooksComplete: Boolean get() = takeMs >= (estimateMs * 0.8).toLong()

        val readingTime: String get() = Formulas.readingTimeLabel(scope?.words ?: 0, wpm)
        val remainingTime: String get() {
            val s = scope ?: return ""
            // Counts from the current verse, inclusive.
            val left = (cursor until s.size).sumOf { Formulas.countWords(s.text(it)) }
            return Formulas.readingTimeLabel(left, wpm)
        }

        val hasEnvelope: Boolean get() = envelopeMs > 0

        val isRecording: Boolean get() = phase == Phase.RECORDING

        val canReflect: Boolean get() = phase == Phase.RECORDING

        val keptSummary: String
            get() = buildString {
                append("$versesKept ${if (versesKept == 1) "verse" else "verses"}")
                append(" · ${recordedMs / 1000} sec")
                if (reflectionsKept > 0) {
                    append(" · $reflectionsKept ")
                    append(if (reflectionsKept == 1) "reflection" else "reflections")
                }
            }
    }

    enum class ChoiceReason { REFLECTION_KEPT, SILENCE }

    /** What is being read. [chapter] is set only when the scope is a whole chapter. */
    data class Scope(
        val title: String,
        val refs: List<VerseRef>,
        val texts: List<String>,
        val chapter: ChapterRef?,
    ) {
        val size: Int get() = refs.size
        val words: Int get() = texts.sumOf { Formulas.countWords(it) }
        fun text(i: Int): String = texts.getOrElse(i) { "" }
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private var tickJob: Job? = null
    private var countJob: Job? = null
    private var envelopeFile: File? = null

    /**
     * Where a mid-verse stop was, so advancing keeps the verse up to that
     * point; -1 when there is none.
     */
    private var pendingVerseEndMs: Long = -1

    init {
        // Settings drive the pace, the recipients, the video style and noise suppression.
        viewModelScope.launch {
            prefs.settings.collect { s ->
                // Both recorders get the same setting, so recordings made through either behave
                // alike.
                recorder.noiseSuppression = s.noiseSuppression
                envelopeRecorder.noiseSuppression = s.noiseSuppression
                videoStyle = VideoStyle.from(s.video)
                // copy keeps every other state field unchanged.
                _state.update {
                    it.copy(
                        wpm = s.wpm,
                        recipients = s.recipients,
                        chosen = it.chosen.ifEmpty { s.recipients.toSet() },
                    )
                }
            }
        }
    }

    /** The video style used when sending as video. */
    private var videoStyle: VideoStyle = VideoStyle.DEFAULT

    // ---- Choosing what to read ----

    fun openChapter(ref: ChapterRef, startAtVerse: Int = 1) {
        viewModelScope.launch {
            val ch = bible.chapter(ref)
            if (ch == null) {
                _state.update { it.copy(error = "no ${ref.canonical} in the bundled text") }
                return@launch
            }
            val scope = Scope(
                title = ch.title,
                refs = ch.verseRefs,
                texts = ch.verses,
                chapter = ref,
            )
            // startAtVerse is 1-based. setScope clamps the 0-based index, so 0 or a number past
            // the end lands on the first or last verse.
            setScope(scope, startAtVerse - 1)
        }
    }

    /** A passage that covers a whole chapter is read as that chapter. */
    fun openPassage(start: VerseRef, end: VerseRef, title: String? = null) {
        viewModelScope.launch {
            val canon = bible.canon()
            val pairs = bible.passage(start, end)
            if (pairs.isEmpty()) {
                _state.update { it.copy(error = "could not find that passage") }
                return@launch
            }
            // A passage counts as its chapter only when it runs from verse 1 to the chapter's last
            // verse within one book and chapter. An unknown verse count compares unequal and gives
            // null.
            val chapter = if (start.verse == 1 &&
                start.book == end.book && start.chapter == end.chapter &&
                end.verse == canon.book(end.book)?.verseCount(end.chapter)
            ) ChapterRef(start.book, start.chapter) else null
            setScope(
                Scope(title ?: canon.title(start, end), pairs.map { it.first }, pairs.map { it.second }, chapter),
                cursor = 0,
            )
        }
    }

    private suspend fun setScope(scope: Scope, cursor: Int) {
        // Verses of this scope that already have a playable clip count as kept.
        val have = db.clips().all().filter { it.isPlayable }.map { it.ref }.toSet()
        _state.update {
            it.copy(
                scope = scope,
                phase = Phase.IDLE,
                cursor = cursor.coerceIn(0, (scope.size - 1).coerceAtLeast(0)),
                versesKept = scope.refs.count { r -> r.canonical in have },
                error = null,
                sentLabel = null,
            )
        }
    }

    /** Picks the verse to start from while idle or finished. */
    fun setStartVerse(index: Int) {
        val s = _state.value
        if (s.phase != Phase.IDLE && s.phase != Phase.COMPLETE) return
        if (s.refs.isEmpty()) return
        // coerceIn over an empty range throws, which is why an empty scope returns above.
        _state.update { it.copy(cursor = index.coerceIn(s.refs.indices), phase = Phase.IDLE) }
    }

    // ---- Transport ----

    fun start(atVerse: Int = -1) {
        val s = _state.value
        if (s.phase != Phase.IDLE && s.phase != Phase.COMPLETE) return
        if (s.refs.isEmpty()) return
        // The empty check above keeps this range non-empty. A negative atVerse means the current
        // cursor.
        val at = (if (atVerse >= 0) atVerse else s.cursor).coerceIn(s.refs.indices)

        // The microphone is opened before the phase changes, so a failure leaves the state idle or
        // complete.
        if (!recorder.openSession()) {
            _state.update { it.copy(error = "could not open the microphone") }
            return
        }
        // The counters start at zero, so the summary after finishing covers only this session's
        // takes, not the clips found by setScope.
        _state.update {
            it.copy(
                phase = Phase.COUNT_IN,
                cursor = at,
                elapsedMs = 0,
                versesKept = 0, reflectionsKept = 0, recordedMs = 0,
                error = null, sentLabel = null, choiceReason = null,
            )
        }
        runCountIn { beginVerse() }
    }

    /** Counts 3, 2, 1 a second apart, then runs [then] unless the phase has moved on. */
    private fun runCountIn(then: () -> Unit) {
        // Only one count-in runs at a time; an earlier one would otherwise call beginVerse a
        // second time.
        countJob?.cancel()
        countJob = viewModelScope.launch {
            for (n in 3 downTo 1) {
                _state.update { it.copy(countIn = n) }
                delay(1_000L)
                // The phase is checked after each second, so a pause, stop or skip that moves the
                // phase ends the count without running then.
                if (_state.value.phase != Phase.COUNT_IN) return@launch
            }
            _state.update { it.copy(countIn = 0) }
            then()
        }
    }

    /** Ends the count-in early and starts recording. */
    fun skipCountIn() {
        if (_state.value.phase != Phase.COUNT_IN) return
        countJob?.cancel()
        _state.update { it.copy(countIn = 0) }
        beginVerse()
    }

    private fun beginVerse() {
        recorder.beginVerse(_state.value.ref)
        pendingVerseEndMs = -1
        _state.update { it.copy(phase = Phase.RECORDING, takeMs = 0, silentForMs = 0, choiceReason = null) }
        tick()
    }

    private fun tick() {
        tickJob?.cancel()
        tickJob = viewModelScope.launch {
            var last = System.currentTimeMillis()
            while (true) {
                delay(40L)
                val now = System.currentTimeMillis()
                // The step is measured from the clock rather than assumed to be 40 ms. last moves
                // on even during skipped ticks, so time spent paused or holding a reflection is
                // never added afterwards.
                val dt = now - last
                last = now

                val s = _state.value
                if (s.phase != Phase.RECORDING || s.holdingReflection) {
                    // Only a live, unheld take counts toward time and silence.
                    continue
                }

                val amp = recorder.currentAmplitude()
                // A level under 1200 adds this tick's time to the silence, and any louder tick
                // resets it to zero. At 40 ms ticks, 20 s of quiet is about 500 ticks.
                val silentFor = if (amp < 1200) s.silentForMs + dt else 0L

                _state.update {
                    it.copy(
                        elapsedMs = it.elapsedMs + dt,
                        takeMs = it.takeMs + dt,
                        amplitude = amp,
                        // A rolling window of the latest levels, not the whole take.
                        amplitudes = (it.amplitudes + amp).takeLast(46),
                        silentForMs = silentFor,
                    )
                }

                if (silentFor >= 20_000L) {
                    pauseForSilence()
                    // pauseForSilence cancels this very job, so returning ends the loop at once
                    // instead of waiting for the next delay to throw.
                    return@launch
                }
            }
        }
    }

    fun advance() {
        val s = _state.value
        if (s.phase != Phase.RECORDING && s.phase != Phase.PAUSED && s.phase != Phase.CHOICE) return

        val nextRef = if (s.isLastVerse) null else s.refs[s.cursor + 1]
        val pending = pendingVerseEndMs
        // After a mid-verse stop the verse ends where the stop was.
        val clip = if (s.phase == Phase.CHOICE && pending > 0) {
            recorder.keepVerseEndingAt(pending, nextRef)
        } else {
            recorder.endVerse(tailGuardMs = 250, next = nextRef)
        }
        pendingVerseEndMs = -1
        // With no clip, the phase and cursor stay as they were.
        if (clip == null) return

        // The saved cursor follows what was recorded.
        viewModelScope.launch { prefs.setCursor((nextRef ?: s.ref).canonical) }

        if (nextRef == null) {
            // Last verse done: save the session.
            tickJob?.cancel()
            finish(Phase.COMPLETE)
        } else {
            // Advancing from PAUSED or CHOICE starts the next verse at once, with no count-in.
            // The kept verse is counted as the cursor moves; the next verse's silence starts at zero.
            _state.update {
                it.copy(
                    cursor = it.cursor + 1, phase = Phase.RECORDING, takeMs = 0, silentForMs = 0,
                    choiceReason = null, versesKept = it.versesKept + 1,
                )
            }
            tick()
        }
    }

    /** Counts in again and records the current verse afresh. */
    fun readVerseAgain() {
        val s = _state.value
        // Allowed from COUNT_IN, RECORDING, PAUSED and CHOICE.
        if (s.phase == Phase.IDLE || s.phase == Phase.SAVING || s.phase == Phase.COMPLETE) return
        tickJob?.cancel()
        pendingVerseEndMs = -1   // a fresh take, not "resume"
        _state.update { it.copy(phase = Phase.COUNT_IN, takeMs = 0, choiceReason = null) }
        runCountIn { beginVerse() }
    }

    /**
     * While counting in, steps back to the previous verse and drops its take;
     * otherwise re-reads the current verse.
     */
    fun restartVerse() {
        if (_state.value.phase == Phase.COUNT_IN) {
            stepBack()
        } else {
            readVerseAgain()
        }
    }

    private fun stepBack() {
        val s = _state.value
        if (s.cursor > 0) {
            // The previous verse's take is dropped and that verse is counted in again. At the
            // first verse, the current verse is just counted in afresh.
            recorder.dropVerse(s.refs[s.cursor - 1])
            _state.update { it.copy(cursor = it.cursor - 1, takeMs = 0, versesKept = it.versesKept - 1) }
        }
        _state.update { it.copy(choiceReason = null) }
        runCountIn { beginVerse() }
    }

    /**
     * Restarts the whole scope from its first verse: reopens the recording
     * session and counts in again.
     */
    fun restartChapter() {
        val s = _state.value
        if (s.phase == Phase.IDLE || s.phase == Phase.SAVING || s.phase == Phase.COMPLETE) return
        if (s.refs.isEmpty()) return

        tickJob?.cancel()
        countJob?.cancel()
        pendingVerseEndMs = -1
        _state.update {
            it.copy(
                cursor = 0,
                versesKept = 0,
                takeMs = 0,
                elapsedMs = 0,
                holdingReflection = false,
                choiceReason = null,
                phase = Phase.COUNT_IN,
                countIn = 3,
                silentForMs = 0,
                amplitudes = emptyList(),
                error = null,
            )
        }
        viewModelScope.launch {
            // Reopen the session off the main thread, then count in on verse one.
            val reopened = withContext(Dispatchers.IO) { reopenSession() }
            if (reopened) {
                prefs.setCursor(_state.value.ref.canonical)
                runCountIn { beginVerse() }
            } else {
                // Back to idle with the error; no count-in runs.
                _state.update { it.copy(phase = Phase.IDLE, countIn = 0, error = "could not open the microphone") }
            }
        }
    }

    /**
     * Closes the recorder's current session, discards its file if there is one, and opens a fresh
     * session. Returns whether the recorder is open.
     */
    private fun reopenSession(): Boolean {
        // Only a non-null file is discarded; a fresh session opens either way.
        recorder.closeSession().file?.let { store.discard(it) }
        return recorder.openSession()
    }

    fun pauseResume() {
        when (_state.value.phase) {
            Phase.RECORDING -> {
                tickJob?.cancel()
                _state.update { it.copy(phase = Phase.PAUSED) }
            }
            Phase.PAUSED -> {
                // Resuming restarts the silence count; takeMs carries on from where the pause left
                // it.
                _state.update { it.copy(phase = Phase.RECORDING, silentForMs = 0) }
                tick()
            }
            else -> Unit
        }
    }

    fun stop() {
        val s = _state.value
        if (s.phase == Phase.IDLE || s.phase == Phase.SAVING) return
        tickJob?.cancel()
        viewModelScope.launch { prefs.setCursor(s.ref.canonical) }
        finish(if (s.versesKept > 0) Phase.COMPLETE else Phase.IDLE)
    }

    /** A long silence holds the take and asks the speaker what to do. */
    private fun pauseForSilence() {
        val s = _state.value
        tickJob?.cancel()
        // Remember where the verse stopped so it can be kept as it is.
        pendingVerseEndMs = recorder.nowMs()
        _state.update { it.copy(phase = Phase.CHOICE, choiceReason = ChoiceReason.SILENCE) }
        viewModelScope.launch { prefs.setCursor(s.ref.canonical) }
    }

    /** Leaving the screen while recording saves what was taken. */
    fun onBackgrounded() {
        // Only a live take is saved here; a paused take or a pending choice is left as it is.
        if (_state.value.phase != Phase.RECORDING) return
        tickJob?.cancel()
        finish(Phase.COMPLETE)
    }

    private fun finish(then: Phase) {
        // SAVING makes start, stop and the other transport calls return early while the split
        // runs.
        _state.update { it.copy(phase = Phase.SAVING, countIn = 0, choiceReason = null) }
        viewModelScope.launch {
            val result = recorder.closeSession(settleMs = 400)
            val src = result.file
            if (src == null || result.spans.isEmpty()) {
                // With no file or no spans there is nothing to show, so COMPLETE falls back to
                // IDLE.
                _state.update { st -> st.copy(phase = if (then == Phase.COMPLETE) Phase.IDLE else then) }
                return@launch
            }

            // One recording, split into a file per verse and per reflection.
            val cuts = result.spans.mapIndexed { i, span ->
                when (span) {
                    is SessionRecorder.Span.Verse -> ClipSplitter.Cut(
                        span.startMs, span.endMs, store.clipFile(span.ref), span,
                    )
                    is SessionRecorder.Span.Reflection -> {
                        // Earlier reflections after the same verse in this sitting are not stored
                        // yet, so they are counted here.
                        val nth = db.reflections().nextOrdinal(span.afterRef.canonical) +
                            result.spans.take(i).count {
                                it is SessionRecorder.Span.Reflection && it.afterRef == span.afterRef
                            }
                        ClipSplitter.Cut(
                            span.startMs, span.endMs,
                            store.reflectionFile(span.afterRef, nth),
                            span to nth,
                        )
                    }
                }
            }
            val outcomes = ClipSplitter.split(src, cuts)

            var kept = 0
            var reflKept = 0
            var ms = 0L
            for (o in outcomes) {
                // A failed cut is neither registered nor counted.
                if (!o.ok) continue
                when (val tag = o.cut.tag) {
                    is SessionRecorder.Span.Verse -> {
                        // Store the measured pace with the clip.
                        val mwpm = Formulas.measuredWpm(Formulas.countWords(textOf(tag.ref)), o.actualDurationMs)
                        store.registerClip(tag.ref, o.cut.dest, o.actualDurationMs, mwpm ?: 0)
                        kept++; ms += o.actualDurationMs
                    }
                    is Pair<*, *> -> {
                        // The tag was built above as (Reflection, ordinal), so these casts hold.
                        val reflection = tag.first as SessionRecorder.Span.Reflection
                        val nth = tag.second as Int
                        store.registerReflection(reflection.afterRef, nth, o.cut.dest, o.actualDurationMs)
                        reflKept++
                    }
                }
            }
            // The whole-session recording is no longer needed.
            store.discard(src)

            _state.update {
                it.copy(
                    phase = then,
                    // The live count gives way to what the split really kept.
                    versesKept = kept,
                    reflectionsKept = it.reflectionsKept + reflKept,
                    recordedMs = it.recordedMs + ms,
                )
            }
        }
    }

    private fun textOf(ref: VerseRef): String {
        val s = _state.value
        val i = s.refs.indexOf(ref)
        return if (i >= 0) s.scope?.text(i).orEmpty() else ""
    }

    // ---- Reflection ----

    /**
     * Press-and-hold records a reflection; the verse's timers stop for the
     * whole press.
     */
    fun holdReflection() {
        if (_state.value.phase != Phase.RECORDING) return
        val started = recorder.holdReflection()
        // Set from the recorder's answer, so a failed start leaves it false and the release is
        // ignored.
        _state.update { it.copy(holdingReflection = started) }
    }

    fun releaseReflection() {
        if (!_state.value.holdingReflection) return
        val ref = _state.value.ref
        // Cleared first so the tick counts again. If no span comes back, the take simply carries
        // on recording.
        _state.update { it.copy(holdingReflection = false) }

        val (span, endMs) = recorder.releaseReflection(ref, minMs = 600)
        if (span == null) return

        // Same choice as after a silence: the reflection is kept and the
        // verse's end is remembered.
        pendingVerseEndMs = endMs
        tickJob?.cancel()
        _state.update { it.copy(phase = Phase.CHOICE, choiceReason = ChoiceReason.REFLECTION_KEPT) }
    }

    // ---- After a chapter ----

    fun readNextChapter() {
        val s = _state.value.scope ?: return
        val ch = s.chapter ?: return
        viewModelScope.launch {
            val next = bible.canon().nextChapter(ch) ?: return@launch
            openChapter(next)
        }
    }

    fun readAgain() {
        val s = _state.value
        val ch = s.scope?.chapter
        if (ch != null) openChapter(ch) else _state.update { it.copy(phase = Phase.IDLE, cursor = 0) }
    }

    // ---- Send ----

    fun toggleRecipient(name: String) =
        _state.update { st ->
            val next = st.chosen.toMutableSet().apply { if (!add(name)) remove(name) }
            st.copy(chosen = next)
        }

    fun addRecipient(name: String) {
        viewModelScope.launch {
            prefs.addRecipient(name)
            // Read back so the list shows what was stored.
            val all = prefs.settings.first().recipients
            _state.update { it.copy(recipients = all) }
        }
    }

    fun holdEnvelope() {
        if (envelopeRecorder.isRecording) return
        _state.update { it.copy(holdingEnvelope = envelopeRecorder.start(store.envelopeFile())) }
    }

    fun releaseEnvelope() {
        if (!envelopeRecorder.isRecording) return
        val (f, ms) = envelopeRecorder.stop(minMs = 600)
        envelopeFile = f
        // No file means no envelope, so hasEnvelope turns false.
        _state.update { it.copy(holdingEnvelope = false, envelopeMs = if (f != null) ms else 0) }
    }

    fun discardEnvelope() {
        envelopeFile?.delete(); envelopeFile = null
        _state.update { it.copy(envelopeMs = 0) }
    }

    fun send(asVideo: Boolean, onReady: (File, String) -> Unit) {
        val s = _state.value
        val scope = s.scope ?: return
        // Prevents a second send while one is being built.
        if (s.packaging) return
        _state.update { it.copy(packaging = true) }
        viewModelScope.launch {
            val r = sends.build(
                refs = scope.refs,
                texts = scope.texts,
                title = scope.title,
                envelope = envelopeFile,
                asVideo = asVideo,
                readerName = prefs.settings.first().recipient,
                style = videoStyle,
            )
            val label = if (r.file != null) {
                // Uses the choice as it stood when send was called, e.g. "on its way to A & B".
                if (s.chosen.isEmpty()) "ready to send" else "on its way to ${s.chosen.joinToString(" & ")}"
            } else null
            _state.update { it.copy(packaging = false, error = r.error, sentLabel = label) }
            // onReady runs only when a file was built, after the state has been updated.
            r.file?.let { onReady(it, r.title) }
        }
    }

    fun clearError() = _state.update { it.copy(error = null) }

    override fun onCleared() {
        tickJob?.cancel()
        countJob?.cancel()
        recorder.closeSession()
        envelopeRecorder.cancel()
        super.onCleared()
    }
}
