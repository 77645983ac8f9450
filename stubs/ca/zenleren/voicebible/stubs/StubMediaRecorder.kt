// Stands in for the device's microphone and recorder behind android.media.MediaRecorder
// (Robolectric's own shadow writes no file). The microphone hears a feed: stubs/feed.wav, a
// short spoken recording (made once with espeak-ng: about 3 s of speech, then 1 s of silence,
// 16 kHz mono), heard in a loop from the moment the take starts. stop() writes as much of the
// feed as the take lasted by the app's clock (SystemClock, which Robolectric drives) to the
// output file as an MP4 audio track, in frames of 1024 samples at the asked rate. The track is
// labelled AAC but holds plain 16-bit PCM, since no AAC encoder is to be had; the stand-in
// decoder (StubMediaCodec) hands the samples on as they are. getMaxAmplitude answers the peak
// of the feed heard since the last call, or silence while a test holds [quiet].
package ca.zenleren.voicebible.stubs

import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

@Implements(MediaRecorder::class)
class StubMediaRecorder {

    private var file: File? = null
    private var rate = 8000
    private var channels = 1
    private var startedAt = -1L
    private var heardUntil = 0L

    @Implementation
    protected fun setAudioSamplingRate(rate: Int) {
        this.rate = rate
    }

    @Implementation
    protected fun setAudioChannels(channels: Int) {
        this.channels = channels
    }

    @Implementation
    protected fun setOutputFile(file: File) {
        this.file = file
    }

    @Implementation
    protected fun prepare() = Unit

    @Implementation
    protected fun start() {
        startedAt = SystemClock.elapsedRealtime()
        heardUntil = startedAt
    }

    @Implementation
    protected fun stop() {
        check(startedAt >= 0) { "stop called in an invalid state" }
        val ms = SystemClock.elapsedRealtime() - startedAt
        startedAt = -1L
        val frames = (ms * rate / 1000 / 1024).toInt()
        // As on the device, a take too short to hold any audio fails to stop.
        if (frames == 0) throw RuntimeException("stop failed.")
        val track = Mp4.Out(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels))
        for (f in 0 until frames) {
            val pcm = ByteBuffer.allocate(1024 * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (n in f * 1024L until (f + 1) * 1024L) {
                val s = Feed.at(n * 1000 / rate.toDouble())
                repeat(channels) { pcm.putShort(s) }
            }
            track.samples += pcm.array()
            track.timesUs += f * 1024L * 1_000_000 / rate
        }
        Mp4.write(file!!, listOf(track))
    }

    @Implementation
    protected fun getMaxAmplitude(): Int {
        if (startedAt < 0) return 0
        val now = SystemClock.elapsedRealtime()
        val peak = Feed.peak((heardUntil - startedAt).toDouble(), (now - startedAt).toDouble())
        heardUntil = now
        return peak
    }

    companion object {
        /** While true getMaxAmplitude hears silence; a test that sets it clears it again. */
        @JvmStatic var quiet = false
    }

    /** The spoken feed the microphone hears, looped. */
    private object Feed {
        private val samples: ShortArray
        private val rate: Int

        init {
            val wav = ByteBuffer.wrap(Feed::class.java.getResourceAsStream("/feed.wav")!!.use { it.readBytes() })
                .order(ByteOrder.LITTLE_ENDIAN)
            rate = wav.getInt(24)
            // The canonical 44-byte header, then the 16-bit mono samples.
            wav.position(44)
            samples = ShortArray(wav.remaining() / 2) { wav.getShort() }
        }

        /** The sample heard [ms] into the take. */
        fun at(ms: Double): Short = samples[((ms * rate / 1000).toLong() % samples.size).toInt()]

        /** The loudest sample heard from [fromMs] until [toMs] into the take. */
        fun peak(fromMs: Double, toMs: Double): Int {
            if (quiet) return 0
            val from = (fromMs * rate / 1000).toLong()
            val to = maxOf((toMs * rate / 1000).toLong(), from + 1)
            return (from until to).maxOf { abs(samples[(it % samples.size).toInt()].toInt()) }
        }
    }
}
