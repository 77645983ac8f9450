package ca.zenleren.voicebible.audio

import android.content.Context
import ca.zenleren.voicebible.data.ClipStore
import ca.zenleren.voicebible.model.VerseRef
import java.io.File

/**
 * Records one session to one continuous file and keeps the timeline
 * (which instant is which verse, which instants are reflection pauses).
 */
class SessionRecorder(
    context: Context,
    private val store: ClipStore,
    quality: Quality = Quality.STANDARD,
) {
    /**
     * Recording quality: the encoder bit rate and a label shown to the user.
     */
    enum class Quality(val bitRate: Int, val label: String) {
        STANDARD(96_000, "96 kbps · ~2.5 GB for the whole Bible"),
        HIGH(128_000, "128 kbps · ~3.5 GB for the whole Bible"),
    }

    private val mic = ContinuousRecorder(context, quality)

    var quality: Quality
        get() = mic.quality
        set(value) {
            mic.quality = value
        }

    /** Passed through to the microphone recorder. */
    var noiseSuppression: Boolean
        get() = mic.noiseSuppression
        set(value) {
            mic.noiseSuppression = value
        }

    private var sessionFile: File? = null
    private var verseStartMs = -1L
    private var reflectionStartMs = -1L
    private var currentRef: VerseRef? = null
    private val spans = mutableListOf<Span>()

    sealed interface Span {
        val startMs: Long
        val endMs: Long

        /** A recorded verse. */
        data class Verse(val ref: VerseRef, override val startMs: Long, override val endMs: Long) : Span

        /** A reflection pause recorded after [afterRef]. */
        data class Reflection(val afterRef: VerseRef, override val startMs: Long, override val endMs: Long) : Span
    }

    data class Finished(val file: File?, val spans: List<Span>)

    val isRecording get() = mic.isRecording

    val isHoldingReflection get() = reflectionStartMs >= 0L

    /** Current position of the recorder, in milliseconds. */
    fun nowMs(): Long = mic.nowMs()

    fun openSession(): Boolean {
        // Any earlier session is abandoned and its file discarded first, so a failed open leaves
        // no session rather than the old one.
        closeQuietly()
        val f = store.newTempFile()
        if (!mic.open(f)) {
            store.discard(f)
            return false
        }
        sessionFile = f
        spans.clear()
        verseStartMs = -1L
        currentRef = null
        reflectionStartMs = -1L
        return true
    }

    /** Mark the instant [ref]'s span opens. */
    fun beginVerse(ref: VerseRef, atMs: Long = nowMs()) {
        currentRef = ref
        verseStartMs = atMs
    }

    /**
     * Close the open verse span with a trailing guard so the verse's last
     * syllable is not clipped, and optionally open the next one.
     *
     * @param next the verse now being spoken, if any
     */
    fun endVerse(tailGuardMs: Long, next: VerseRef?): Span.Verse? {
        val ref = currentRef ?: return null
        if (verseStartMs < 0) return null
        // The guard pushes the end past the current instant. For example, now 10_000 and guard 300
        // give an end of 10_300, and the next verse also starts at 10_300, so the two spans touch.
        val end = nowMs() + tailGuardMs
        val span = Span.Verse(ref, verseStartMs, end)
        spans += span
        if (next != null) {
            beginVerse(next, end)
        } else {
            currentRef = null
            verseStartMs = -1L
        }
        return span
    }

    /**
     * Abandon the open verse span without keeping it.
     */
    fun abortVerse() {
        // Keeps currentRef, so restartVerse can reopen the same verse. Until then endVerse and
        // keepVerseEndingAt return null.
        verseStartMs = -1L
    }

    /** Move the start of the open verse span to [atMs]. */
    fun restartVerse(atMs: Long = nowMs()) {
        verseStartMs = atMs
    }

    /**
     * Remove the recorded verse spans of [ref].
     */
    fun dropVerse(ref: VerseRef) {
        // Only verse spans are removed; reflections recorded after [ref] stay.
        spans.removeAll { it is Span.Verse && it.ref == ref }
    }

    /**
     * Start a reflection hold at the current instant; false if the mic is not
     * recording.
     */
    fun holdReflection(): Boolean {
        if (!mic.isRecording) return false
        reflectionStartMs = nowMs()
        return true
    }

    /**
     * The Reflection key came up.
     *
     * @param afterRef the verse the pause follows
     * @param minMs shortest pause to keep
     * @return the span if it was long enough to keep, plus the instant the
     *         hold began (-1 if no hold was active).
     */
    fun releaseReflection(afterRef: VerseRef, minMs: Long): Pair<Span.Reflection?, Long> {
        val start = reflectionStartMs
        // Cleared before the check, so every release ends the hold, whether or not a span is kept.
        reflectionStartMs = -1L
        if (start < 0) return null to -1L
        val end = nowMs()
        // For example, a hold from 12_000 to 12_400 with minMs 500 keeps no span, but 12_000 is
        // still returned.
        val keptSpan = if (end - start >= minMs) {
            Span.Reflection(afterRef, start, end).also { spans += it }
        } else {
            null
        }
        return keptSpan to start
    }

    /**
     * Keep the open verse as ending at [endMs], and optionally open [next] at
     * the current instant.
     */
    fun keepVerseEndingAt(endMs: Long, next: VerseRef?): Span.Verse? {
        val ref = currentRef ?: return null
        // Rejects an empty or reversed span.
        if (verseStartMs < 0 || endMs <= verseStartMs) return null
        val span = Span.Verse(ref, verseStartMs, endMs)
        spans += span
        if (next != null) {
            // The next verse starts now, not at [endMs], so time between the two belongs to no
            // verse span.
            beginVerse(next, nowMs())
        } else {
            currentRef = null
            verseStartMs = -1L
        }
        return span
    }

    /**
     * Finalise the session and hand back the file with its spans. If the
     * recorder could not finalise the file, it is discarded and no file is
     * returned.
     *
     * @param settleMs how long to keep recording before closing.
     */
    fun closeSession(settleMs: Long = 0L): Finished {
        // When the mic is not recording, no state is cleared and no file is discarded.
        if (!mic.isRecording) return Finished(null, emptyList())
        val finalized = mic.close(settleMs)
        val file = sessionFile
        // Cleared so a later closeQuietly cannot discard a file already handed back.
        sessionFile = null
        // Copied before clearing, so the returned list is not emptied with [spans].
        val result = spans.toList()
        spans.clear()
        currentRef = null
        verseStartMs = -1L
        // Spans are returned only together with a file; on failure both are dropped.
        if (finalized && file != null && file.exists()) return Finished(file, result)
        file?.let { store.discard(it) }
        return Finished(null, emptyList())
    }

    /**
     * Current input level reported by the microphone recorder.
     */
    fun currentAmplitude(): Int = mic.currentAmplitude()

    private fun closeQuietly() {
        mic.abandon()
        sessionFile?.let { store.discard(it) }
        sessionFile = null
    }
}
