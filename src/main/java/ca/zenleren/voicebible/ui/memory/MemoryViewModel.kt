package ca.zenleren.voicebible.ui.memory

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import ca.zenleren.voicebible.VoiceBibleApp
import ca.zenleren.voicebible.audio.QueuePlayer
import ca.zenleren.voicebible.data.ClipStore
import ca.zenleren.voicebible.data.db.MemoryGrade
import ca.zenleren.voicebible.data.db.MemoryPassage
import ca.zenleren.voicebible.data.db.MemoryStage
import ca.zenleren.voicebible.data.db.VbDatabase
import ca.zenleren.voicebible.data.memory.MemoryScheduler
import ca.zenleren.voicebible.data.text.BibleRepository
import ca.zenleren.voicebible.model.VerseRef
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives a memorization session for one passage: hearing it, echoing it
 * line by line, reading it through fading text, and grading it.
 */
class MemoryViewModel(app: Application) : AndroidViewModel(app) {

    data class Line(
        val ref: VerseRef,
        val text: String,
        val hasClip: Boolean,
        val durationMs: Long,
    )

    data class State(
        val passage: MemoryPassage? = null,
        val lines: List<Line> = emptyList(),
        val stage: MemoryStage = MemoryStage.HEAR,
        /** Current line (hear/echo/recite). */
        val index: Int = 0,
        /**
         * Fading-text round: 0 hides about a quarter of the longer words,
         * 1 about half of them, 2 every word.
         */
        val fadeRound: Int = 0,
        /** "line:word" indices peeked at during fading. */
        val revealed: Set<String> = emptySet(),
        val playing: Boolean = false,
        /** Time left in the echo gap for the current line; 0 when not echoing. */
        val echoGapMs: Long = 0L,
        val echoTotalMs: Long = 0L,
        val revealedLine: Boolean = false,
        val finished: Boolean = false,
        val message: String? = null,
    ) {
        val line: Line? get() = lines.getOrNull(index)
        /**
         * With no lines this is true, since index 0 is at least lastIndex -1.
         */
        val isLast get() = index >= lines.lastIndex
        val hasRecordings get() = lines.isNotEmpty() && lines.all { it.hasClip }
        val progressLabel get() = "${index + 1} of ${lines.size}"

        /** How far through the echo gap we are, clamped to 0..1. */
        val echoFraction: Float get() = if (echoTotalMs <= 0L) 0f
            else (1f - echoGapMs.toFloat() / echoTotalMs).coerceIn(0f, 1f)
    }

    private val graph = (app as VoiceBibleApp).graph
    private val db: VbDatabase = graph.db
    private val bible: BibleRepository = graph.bible
    private val store: ClipStore = graph.clipStore
    private val playerLazy = lazy { QueuePlayer(app) }
    private val player get() = playerLazy.value

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private var echoJob: Job? = null

    fun load(passageId: Long) {
        viewModelScope.launch {
            val p = db.memory().byId(passageId) ?: return@launch
            val start = VerseRef.parseOrNull(p.startRef) ?: return@launch
            val end = VerseRef.parseOrNull(p.endRef) ?: return@launch
            val verses = bible.passage(start, end)
            // Only playable clips count, keyed by canonical ref string so each verse can be
            // matched directly.
            val clipsByRef = db.clips().all().filter { it.isPlayable }.associateBy { it.ref }
            val lines = verses.map { (ref, text) ->
                val c = clipsByRef[ref.canonical]
                Line(ref, text, hasClip = c != null, durationMs = c?.durationMs ?: 0L)
            }
            val stage = MemoryScheduler.stageForSession(p, System.currentTimeMillis())
            // Without every line recorded, the session starts at recording.
            val usable = if (lines.all { it.hasClip }) stage else MemoryStage.RECORD
            _state.update {
                it.copy(
                    passage = p, lines = lines, stage = usable,
                    index = 0, fadeRound = 0, revealed = emptySet(),
                    revealedLine = false, finished = false,
                )
            }
        }
    }

    // ---- Hear: play the whole passage ----------------------------------------

    fun playAll() {
        val s = _state.value
        val withClip = s.lines.filter { it.hasClip }
        if (withClip.isEmpty()) return
        viewModelScope.launch {
            // Line keeps no clip path, so each clip is looked up again here. Lines whose record is
            // gone are dropped, not played as silence.
            val items = withClip.mapNotNull { line ->
                val c = db.clips().byRef(line.ref.canonical) ?: return@mapNotNull null
                QueuePlayer.Item("verse ${line.ref.verse}", store.resolve(c.path),
                    QueuePlayer.Item.Kind.VERSE, durationMs = c.durationMs)
            }
            if (items.isEmpty()) return@launch
            player.play(items)
            watchPlayback()
        }
    }

    /** Play one line, the current one by default. */
    fun playLine(index: Int = _state.value.index) {
        val line = _state.value.lines.getOrNull(index)?.takeIf { it.hasClip } ?: return
        viewModelScope.launch {
            val c = db.clips().byRef(line.ref.canonical) ?: return@launch
            player.playOne(QueuePlayer.Item("verse ${line.ref.verse}", store.resolve(c.path),
                QueuePlayer.Item.Kind.VERSE, durationMs = c.durationMs))
            watchPlayback()
        }
    }

    private fun watchPlayback() {
        // playing is set before the loop starts, so the loop runs at least one check. It ends once
        // playing is false, either here or from stopEcho.
        _state.update { it.copy(playing = true) }
        viewModelScope.launch {
            while (_state.value.playing) {
                delay(200)
                if (!player.player.isPlaying && player.player.playbackState != Player.STATE_BUFFERING) {
                    _state.update { it.copy(playing = false) }
                }
            }
        }
    }

    // ---- Echo: hear the line, then say it back -------------------------------

    /**
     * Play the current line, then count down a quiet gap proportional to its
     * length for saying it back.
     */
    fun echoCurrent() {
        val s = _state.value
        val line = s.line?.takeIf { it.hasClip } ?: return
        // Cancelling first keeps two countdowns from writing echoGapMs at once.
        echoJob?.cancel()
        echoJob = viewModelScope.launch {
            playLine()
            // playLine only launches playback and returns, so this waits out the clip plus 200 ms
            // before the gap starts.
            delay(line.durationMs + 200)
            // The gap is 1.2 times the clip, at least 1.5 s. A 4000 ms clip gives 4800 ms, or 48
            // ticks; a 1000 ms clip gives 1200, raised to 1500.
            val gap = (line.durationMs * 1.2).toLong().coerceAtLeast(1500L)
            _state.update { it.copy(echoGapMs = gap, echoTotalMs = gap) }
            var left = gap
            while (left > 0) {
                delay(100)
                left -= 100
                _state.update { it.copy(echoGapMs = left.coerceAtLeast(0)) }
            }
            _state.update { it.copy(echoGapMs = 0L, echoTotalMs = 0L) }
        }
    }

    fun stopEcho() {
        echoJob?.cancel()
        _state.update { it.copy(echoGapMs = 0L, echoTotalMs = 0L) }
        // The player is created lazily, so it is stopped only if it exists, rather than being
        // built just to stop it.
        if (playerLazy.isInitialized()) player.stop()
        _state.update { it.copy(playing = false) }
    }

    // ---- Navigation ----------------------------------------------------------

    fun next() {
        stopEcho()
        val s = _state.value
        if (s.index < s.lines.lastIndex) {
            _state.update { it.copy(index = it.index + 1, revealedLine = false) }
        } else {
            _state.update { it.copy(finished = true) }
        }
    }

    fun previous() {
        stopEcho()
        _state.update { it.copy(index = (it.index - 1).coerceAtLeast(0), revealedLine = false) }
    }

    fun revealLine() = _state.update { it.copy(revealedLine = true) }

    // ---- Fading text ---------------------------------------------------------

    /** Advance the fade; past round 2 the session is finished. */
    fun nextFadeRound() {
        _state.update {
            // fadeRound never goes past 2; a further call only sets finished.
            if (it.fadeRound >= 2) it.copy(finished = true)
            else it.copy(fadeRound = it.fadeRound + 1, revealed = emptySet())
        }
    }

    fun peek(lineIndex: Int, wordIndex: Int) =
        _state.update { it.copy(revealed = it.revealed + "$lineIndex:$wordIndex") }

    /** Switch stage and start it over from the first line. */
    fun setStage(stage: MemoryStage) {
        stopEcho()
        _state.update {
            it.copy(stage = stage, index = 0, fadeRound = 0, revealed = emptySet(),
                revealedLine = false, finished = false)
        }
    }

    // ---- Grading -------------------------------------------------------------

    /** Record a grade for the passage, save the rescheduled passage and show when it's next due. */
    fun grade(grade: MemoryGrade, onDone: () -> Unit) {
        val p = _state.value.passage ?: return
        viewModelScope.launch {
            val updated = MemoryScheduler.review(p, grade, System.currentTimeMillis())
            // The rescheduled passage is saved before the due label is shown and before onDone
            // runs.
            db.memory().upsert(updated)
            _state.update {
                it.copy(passage = updated,
                    message = MemoryScheduler.dueLabel(updated, System.currentTimeMillis()))
            }
            onDone()
        }
    }

    override fun onCleared() {
        echoJob?.cancel()
        // The player is released only if it was ever created.
        if (playerLazy.isInitialized()) player.release()
        super.onCleared()
    }

    companion object {
        /**
         * Which words hide in a fading-text line at this round.
         * Deterministic in the line and word position.
         */
        fun isHidden(lineIndex: Int, wordIndex: Int, word: String, round: Int): Boolean {
            // Round 2 divides by 1, so every word of any length hides.
            val div = when (round) { 0 -> 4; 1 -> 2; else -> 1 }
            // Before the last round, words of three characters or fewer stay visible.
            if (round < 2 && word.trim().length <= 3) return false
            return ((lineIndex * 31 + wordIndex * 17) and 0x7fffffff) % div == 0
        }

        /**
         * First character, then underscores for the remaining letters and
         * digits (at least one), keeping any trailing punctuation.
         */
        fun mask(word: String): String {
            val core = word.filter { it.isLetterOrDigit() }
            if (core.isEmpty()) return word
            return buildString {
                val lead = word.first()
                append(lead)
                // Example: "Lord," keeps the four-letter core "Lord" and becomes "L___,". A
                // one-letter word like "a" still gets one underscore, giving "a_".
                append("_".repeat((core.length - 1).coerceAtLeast(1)))
                append(word.takeLastWhile { !it.isLetterOrDigit() })
            }
        }

        /** How many opening words to show for a line of this many words. */
        fun openingWords(wordCount: Int): Int =
            when { wordCount <= 6 -> 1; wordCount <= 14 -> 2; else -> 3 }
    }
}
