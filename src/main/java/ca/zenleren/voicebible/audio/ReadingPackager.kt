/*
 * Concatenates the existing parts of a reading into one audio track of a new file. join filters
 * out missing or empty files, then uses the first part whose format formatOf can read as the
 * reference for the output track. Each part is then probed again with formatOf, checked against
 * that reference with compatible, and streamed sample by sample through one shared buffer into the
 * muxer. A running microsecond offset carries the timeline across parts. Every way out of the main
 * try passes through the finally that stops and releases the muxer.
 */
package ca.zenleren.voicebible.audio

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.nio.ByteBuffer

/**
 * ReadingPackager joins a sequence of encoded audio files (the cached
 * chapters of one reading) into a single MPEG-4 file WITHOUT re-encoding, using
 * MediaExtractor + MediaMuxer. The compressed samples are copied, not decoded.
 *
 * COMPATIBILITY
 * The samples are copied raw, so every input must share the MIME type, sample
 * rate and channel count of the first input. Parts that do not match are
 * SKIPPED and listed back to the caller rather than corrupting the join.
 *
 * TIMING
 * Each file's timestamps are re-based on a running offset, relative to the
 * part's first sample. Between parts the offset advances past the last sample
 * by one 1024-sample frame period.
 */
object ReadingPackager {

    private const val TAG = "ReadingPackager"

    /**
     * label is only used for reporting, in logs and in Result.skipped.
     */
    data class Part(val file: File, val label: String)

    /**
     * On every failure path file is null and partsJoined is 0, and skipped keeps whatever labels
     * had been collected so far.
     */
    data class Result(
        val file: File?,
        val durationMs: Long,
        val partsJoined: Int,
        val skipped: List<String>,
        val error: String? = null,
    ) {
        val ok: Boolean get() = file != null && partsJoined > 0
    }

    fun join(parts: List<Part>, dest: File): Result {
        // A zero-length file counts as absent, so it never reaches MediaExtractor.
        val existing = parts.filter { it.file.exists() && it.file.length() > 0 }
        if (existing.isEmpty()) {
            return Result(null, 0, 0, parts.map { it.label }, "nothing to join")
        }
        dest.parentFile?.mkdirs()
        // Removes a previous output so a failed run cannot leave an old file at dest.
        if (dest.exists()) dest.delete()

        // A part with no file, or an empty one, is listed as skipped with the rest.
        val skipped = parts.filterNot { it in existing }.map { it.label }.toMutableList()
        var muxer: MediaMuxer? = null
        try {
            // The first readable part sets the format the rest must match.
            val first = existing.firstNotNullOfOrNull { formatOf(it.file) }
                ?: return Result(null, 0, 0, parts.map { it.label }, "no audio track")

            muxer = MediaMuxer(dest.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // This single track index receives the samples of every part.
            val track = muxer.addTrack(first)
            muxer.start()

            val maxInput = if (first.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                first.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else DEFAULT_BUFFER
            // Holds at least 262144 bytes, even when the format declares a smaller maximum input
            // size; readSampleData refills it from index 0 for each sample.
            val buffer = ByteBuffer.allocate(maxOf(maxInput, DEFAULT_BUFFER))
            val info = MediaCodec.BufferInfo()

            val sampleRate = first.getIntegerOrNull(MediaFormat.KEY_SAMPLE_RATE) ?: 44100
            // One 1024-sample frame period, used as the breath between parts.
            val gapUs = 1_000_000L * 1024 / sampleRate   // ~23ms at 44.1kHz, in microseconds

            // Start time in the output for the next part's first sample.
            var offsetUs = 0L
            var joined = 0

            for (part in existing) {
                // The first part is probed again here, so it passes the compatibility check
                // against its own format.
                val fmt = formatOf(part.file)
                if (fmt == null || !compatible(first, fmt)) {
                    Log.w(TAG, "skipping ${part.label}: incompatible encoding")
                    skipped.add(part.label)
                    continue
                }
                val extractor = MediaExtractor()
                // -1 means no sample has been read yet from this part.
                var partStartUs = -1L
                var lastUs = 0L
                try {
                    extractor.setDataSource(part.file.absolutePath)
                    val t = audioTrackIndex(extractor)
                    if (t == null) { skipped.add(part.label); continue }
                    extractor.selectTrack(t)

                    var writtenAny = false
                    while (true) {
                        val size = extractor.readSampleData(buffer, 0)
                        if (size < 0) break
                        val ts = extractor.sampleTime
                        if (partStartUs < 0) partStartUs = ts
                        lastUs = ts
                        info.offset = 0
                        info.size = size
                        // For example, with offsetUs at 9_999_219 and a part whose samples start
                        // at 500, a sample at 1_500 is written at 10_000_219.
                        info.presentationTimeUs = offsetUs + (ts - partStartUs)
                        info.flags = extractor.sampleFlags
                        muxer.writeSampleData(track, buffer, info)
                        writtenAny = true
                        if (!extractor.advance()) break
                    }
                    // A part that yields no samples leaves the offset unchanged.
                    if (!writtenAny) { skipped.add(part.label); continue }
                    // Example at 44.1 kHz: the last sample at 9_976_000 with the start at 0 adds
                    // 9_976_000 + 23_219, so the offset becomes 9_999_219.
                    offsetUs += (lastUs - partStartUs) + gapUs
                    joined++
                } catch (e: Exception) {
                    // A part that will not read is skipped, not fatal. Samples it wrote before
                    // failing stay in the output, so the offset still moves past them.
                    Log.w(TAG, "skipping ${part.label}", e)
                    skipped.add(part.label)
                    if (partStartUs >= 0) offsetUs += (lastUs - partStartUs) + gapUs
                } finally {
                    // Wrapped in runCatching so a failing release cannot replace the result or the
                    // exception of the try.
                    runCatching { extractor.release() }
                }
            }

            // Thrown, so the started output is deleted as on any other failure.
            if (joined == 0) throw IllegalStateException("no part could be read")
            // The duration includes the gap added after the last joined part, so one part ending
            // at 9_976_000 µs reports 9999 ms.
            return Result(dest, offsetUs / 1000, joined, skipped)
        } catch (e: Exception) {
            Log.e(TAG, "packaging failed", e)
            runCatching { dest.delete() }
            return Result(null, 0, 0, skipped, e.message ?: "packaging failed")
        } finally {
            // Stop before the muxer is released; stop() is what finalizes the
            // container.
            runCatching { muxer?.stop() }
            runCatching { muxer?.release() }
        }
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    private fun formatOf(file: File): MediaFormat? {
        // Uses its own extractor, so each file is opened once here and again by the copy loop.
        val ex = MediaExtractor()
        return try {
            ex.setDataSource(file.absolutePath)
            val i = audioTrackIndex(ex) ?: return null
            ex.getTrackFormat(i)
        } catch (e: Exception) {
            Log.w(TAG, "could not read format of ${file.name}", e)
            null
        } finally {
            runCatching { ex.release() }
        }
    }

    private fun compatible(a: MediaFormat, b: MediaFormat): Boolean {
        // Missing keys compare as null == null, so two formats that both lack a sample rate or
        // channel count still match.
        fun s(f: MediaFormat) = f.getString(MediaFormat.KEY_MIME)
        fun r(f: MediaFormat) = f.getIntegerOrNull(MediaFormat.KEY_SAMPLE_RATE)
        fun c(f: MediaFormat) = f.getIntegerOrNull(MediaFormat.KEY_CHANNEL_COUNT)
        return s(a) == s(b) && r(a) == r(b) && c(a) == c(b)
    }

    private fun audioTrackIndex(ex: MediaExtractor): Int? {
        for (i in 0 until ex.trackCount) {
            // Tracks without a MIME type are passed over, and the lowest-index audio track is
            // chosen.
            val mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
            if (mime.startsWith("audio/")) return i
        }
        return null
    }

    /**
     * containsKey is checked first, so a missing key gives null instead of reaching getInteger.
     */
    private fun MediaFormat.getIntegerOrNull(key: String): Int? =
        if (containsKey(key)) getInteger(key) else null

    /**
     * 256 KiB, which is also the lower bound on the sample buffer in join.
     */
    private const val DEFAULT_BUFFER = 256 * 1024
}
