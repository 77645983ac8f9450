/*
 * Turns an audio file into a loudness curve for drawing. The extractor feeds compressed samples
 * from the first audio track into a decoder. Each decoded PCM buffer is then scanned frame by
 * frame, folding sample peaks into fixed-length windows. The running peak and frame count carry
 * across buffers, so a window may span several of them. Any failure ends in an empty result, which
 * callers treat as having no envelope.
 */
package ca.zenleren.voicebible.audio

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import java.io.File
import java.nio.ByteOrder

/**
 * Reads the loudness envelope of a recording: the audio track is decoded with
 * [MediaExtractor] + [MediaCodec] to 16-bit PCM, and each window of
 * `windowMs` gets the peak level of its samples, from 0 (silence) to 1 (full
 * scale).
 */
object AudioEnvelope {

    private const val TAG = "AudioEnvelope"
    /**
     * How long, in microseconds, each dequeue of an input or output buffer waits; a dequeue that
     * times out simply goes round the loop again.
     */
    private const val TIMEOUT_US = 10_000L

    /**
     * One level per [windowMs] of audio, in 0..1; window i covers
     * i*windowMs until (i+1)*windowMs. An empty array when [file] cannot be read
     * or decoded.
     */
    fun extract(file: File, windowMs: Int): FloatArray {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        return try {
            extractor.setDataSource(file.absolutePath)
            // Only the first audio track is read; a file with none returns empty from inside the
            // try, so the finally block still releases the extractor.
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return FloatArray(0)
            val format = extractor.getTrackFormat(track)
            extractor.selectTrack(track)
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(format, null, null, 0)
            codec.start()

            // The container's rate and channel count are only a starting value; a missing key
            // makes getInteger throw, which the catch turns into an empty array.
            var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val levels = ArrayList<Float>()
            // Peak of the window being filled and how many frames it holds so far.
            var peak = 0
            var frames = 0
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            while (true) {
                // Input is fed until readSampleData reports no more data, then one end-of-stream
                // buffer is queued so the decoder can flush its last output.
                if (!inputDone) {
                    val i = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (i >= 0) {
                        val size = extractor.readSampleData(codec.getInputBuffer(i)!!, 0)
                        if (size < 0) {
                            codec.queueInputBuffer(i, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(i, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val o = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The decoder's own rate and channel count win over the container's.
                    val out = codec.outputFormat
                    if (out.containsKey(MediaFormat.KEY_SAMPLE_RATE)) rate = out.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    if (out.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = out.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (o >= 0) {
                    // For example 50 ms at 44.1 kHz is a window of 2205 frames.
                    val window = (rate.toLong() * windowMs / 1000).toInt().coerceAtLeast(1)
                    // Samples are read as signed 16-bit little-endian values, limited to the valid
                    // region from offset to offset plus size.
                    val pcm = codec.getOutputBuffer(o)!!.order(ByteOrder.LITTLE_ENDIAN)
                    pcm.position(info.offset).limit(info.offset + info.size)
                    val shorts = pcm.asShortBuffer()
                    // A frame is one sample per channel, so stereo takes two shorts per frame.
                    while (shorts.remaining() >= channels) {
                        // A frame counts at the loudest of its channels.
                        repeat(channels) { peak = maxOf(peak, kotlin.math.abs(shorts.get().toInt())) }
                        if (++frames == window) {
                            // Dividing by 32768 maps the largest magnitude, that of -32768, to
                            // exactly 1; a window peaking at 16384 gives 0.5.
                            levels += (peak / 32768f).coerceIn(0f, 1f)
                            peak = 0
                            frames = 0
                        }
                    }
                    codec.releaseOutputBuffer(o, false)
                    // The loop ends only here, when the decoder hands back its end-of-stream
                    // buffer after the input side has signalled the end.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
            // A last, partly filled window still counts.
            if (frames > 0) levels += (peak / 32768f).coerceIn(0f, 1f)
            levels.toFloatArray()
        } catch (e: Exception) {
            // Setting the source, creating the codec or decoding can throw; every such exception
            // is logged and gives an empty array.
            Log.w(TAG, "could not read the envelope of ${file.name}", e)
            FloatArray(0)
        } finally {
            // Each step runs in its own runCatching, so a failing stop does not skip releasing the
            // codec or the extractor.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { extractor.release() }
        }
    }
}
