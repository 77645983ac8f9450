package ca.zenleren.voicebible.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.io.File

/**
 * Records a single long take for the whole practice session.
 *
 * Timing comes from [SystemClock.elapsedRealtime] at [open], so callers can
 * later cut per-verse clips back out of the take (see [ClipSplitter]).
 *
 * One instance is reused across takes: [open] starts a take, [close] finalizes
 * it, and it can be re-opened for the next.
 */
class ContinuousRecorder(
    private val context: Context,
    var quality: SessionRecorder.Quality = SessionRecorder.Quality.STANDARD,
) {
    /** Picks the voice-communication audio source instead of voice recognition; applied on [open]. */
    var noiseSuppression: Boolean = false

    private var recorder: MediaRecorder? = null
    private var startedAt = 0L

    val isRecording: Boolean get() = recorder != null

    /** Milliseconds since [open]; 0 when nothing is recording. */
    fun nowMs(): Long = if (startedAt == 0L) 0L else SystemClock.elapsedRealtime() - startedAt

    /** Starts the take, writing AAC/MP4 to [file]. */
    fun open(file: File): Boolean {
        val rec = build(file) ?: return false
        recorder = rec
        // Set only after start() succeeds; 0 doubles as the idle marker read by nowMs().
        startedAt = SystemClock.elapsedRealtime()
        return true
    }

    /**
     * Finalizes the take and returns whether `stop()` succeeded. Sleeps
     * [settleMs] first when it is positive.
     */
    fun close(settleMs: Long = 0L): Boolean {
        val rec = recorder ?: return false
        // The recorder keeps capturing through this sleep, so the take runs settleMs past the
        // call.
        if (settleMs > 0) runCatching { Thread.sleep(settleMs) }
        // State is cleared before stop(), so even when stop() throws the instance is idle and can
        // be reopened.
        recorder = null
        startedAt = 0L
        var ok = true
        runCatching { rec.stop() }
            .onFailure { ok = false; Log.w(TAG, "stop failed", it) }
        runCatching { rec.release() }
        return ok
    }

    /** Best-effort teardown without writing a usable file (errors/cancel). */
    fun abandon() {
        recorder?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        recorder = null
        startedAt = 0L
    }

    /** Peak amplitude since the last call, or 0 when idle. */
    fun currentAmplitude(): Int {
        val rec = recorder ?: return 0
        // maxAmplitude can throw in a bad recorder state; 0 is reported instead.
        return runCatching { rec.maxAmplitude }.getOrDefault(0)
    }

    private fun build(file: File): MediaRecorder? {
        val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            // MediaRecorder requires this order: source, output format, encoder settings, output
            // file, prepare, then start.
            rec.setAudioSource(
                if (noiseSuppression) MediaRecorder.AudioSource.VOICE_COMMUNICATION
                else MediaRecorder.AudioSource.VOICE_RECOGNITION,
            )
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setAudioSamplingRate(44100)
            rec.setAudioChannels(1)
            rec.setAudioEncodingBitRate(quality.bitRate)
            rec.setOutputFile(file)
            rec.prepare()
            rec.start()
            rec
        } catch (e: Exception) {
            Log.e(TAG, "recorder failed to start", e)
            // On any setup failure the recorder is reset and released, and the null result leaves
            // recorder unset.
            runCatching { rec.reset() }
            runCatching { rec.release() }
            null
        }
    }

    private companion object {
        const val TAG = "ContinuousRecorder"
    }
}
