/*
 * Records one mono AAC voice note into an MPEG-4 file through MediaRecorder and times it with the
 * elapsed-realtime clock. A non-null recorder marks an active recording, and start must run before
 * stop, cancel or amplitude do anything. Stop and cancel clear all state before touching the
 * recorder, so a recorder that throws still leaves this object idle and reusable.
 */
package ca.zenleren.voicebible.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.io.File

/**
 * The Envelope's exhale — a single standalone voice note, mono at 44.1kHz.
 */
class MemoRecorder(
    private val context: Context,
    // Defaults to the session's standard quality.
    private val bitRate: Int = SessionRecorder.Quality.STANDARD.bitRate,
) {

    /**
     * Non-null only between a successful start and the next stop or cancel.
     */
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt: Long = 0L

    /** Raised when the caller wants the `VOICE_COMMUNICATION` source instead of `VOICE_RECOGNITION`. */
    var noiseSuppression: Boolean = false

    val isRecording: Boolean get() = recorder != null

    /**
     * A startedAt of zero means idle, so elapsed time reads 0 then.
     */
    fun elapsedMs(): Long =
        if (startedAt == 0L) 0L else SystemClock.elapsedRealtime() - startedAt

    @Suppress("DEPRECATION")
    fun start(dest: File): Boolean {
        // A second start while recording is a no-op that reports success, and dest is ignored.
        if (recorder != null) return true
        dest.parentFile?.mkdirs()
        if (dest.exists()) dest.delete()
        // The Context constructor exists from API 31 onward; older versions use the deprecated
        // no-arg one, hence the suppression.
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            MediaRecorder(context) else MediaRecorder()
        return try {
            r.apply {
                // MediaRecorder requires this order: source, output format, encoder settings,
                // output file, prepare, start.
                setAudioSource(
                    if (noiseSuppression) MediaRecorder.AudioSource.VOICE_COMMUNICATION
                    else MediaRecorder.AudioSource.VOICE_RECOGNITION,
                )
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(44100)
                setAudioChannels(1)
                setAudioEncodingBitRate(bitRate)
                setOutputFile(dest)
                prepare()
                start()
            }
            recorder = r
            file = dest
            startedAt = SystemClock.elapsedRealtime()
            true
        } catch (e: Exception) {
            Log.e(TAG, "envelope recorder failed to start", e)
            // If any step throws, the native recorder is freed and the partial file removed.
            runCatching { r.reset() }; runCatching { r.release() }   // always release
            dest.delete()
            false
        }
    }

    /** Stop and return the file + duration, or a null file if it was under [minMs] / invalid. */
    @Suppress("DEPRECATION")
    fun stop(minMs: Long): Pair<File?, Long> {
        val r = recorder ?: return null to 0L
        val f = file
        val dur = elapsedMs()
        recorder = null; file = null; startedAt = 0L
        // A failed stop usually means no valid audio was written, so the file is dropped below.
        val ok = runCatching { r.stop() }.isSuccess
        runCatching { r.release() }
        // With minMs 1000 and a duration of 600, the file is deleted and the result is null to
        // 600, so the duration is still reported.
        return if (ok && f != null && dur >= minMs) f to dur
        else { f?.delete(); null to dur }
    }

    @Suppress("DEPRECATION")
    fun cancel() {
        val r = recorder ?: return
        recorder = null
        runCatching { r.stop() }
        runCatching { r.release() }
        file?.delete(); file = null; startedAt = 0L
    }

    /**
     * Returns 0 when idle or when reading the amplitude throws.
     */
    fun amplitude(): Int = recorder?.let { runCatching { it.maxAmplitude }.getOrDefault(0) } ?: 0

    companion object {
        private const val TAG = "MemoRecorder"
    }
}
