package ca.zenleren.voicebible.audio

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.nio.ByteBuffer

/**
 * Splits one long recording into many per-verse clips with [MediaExtractor] +
 * [MediaMuxer], without re-encoding (a stream copy).
 *
 * Every cut is attempted on its own, so one bad cut is just reported and never
 * aborts the rest.
 */
object ClipSplitter {

    private const val TAG = "ClipSplitter"
    private const val DEFAULT_BUFFER = 256 * 1024

    /**
     * @param tag free-form handle the caller hangs on a cut so it can map
     *   [Result]s back to what the cut stands for.
     */
    data class Cut(
        val startMs: Long,
        val endMs: Long,
        val dest: File,
        val tag: Any? = null,
    ) {
        /**
         * A cut whose end is before its start reports 0, never a negative span.
         */
        val durationMs get() = (endMs - startMs).coerceAtLeast(0L)
    }

    /** [ok] means the clip was written; [actualDurationMs] is what we wrote. */
    data class Result(val cut: Cut, val ok: Boolean, val actualDurationMs: Long)

    /**
     * Slices [source] into [cuts]. Results are in the same order as [cuts]
     * (per-cut `runCatching`), so callers can zip them back to the cuts they
     * requested. Returns an empty list if [source] is missing or [cuts] is empty.
     */
    fun split(source: File, cuts: List<Cut>): List<Result> {
        if (!source.exists() || cuts.isEmpty()) return emptyList()
        return cuts.map { cut ->
            val actual = runCatching { extract(source, cut) }
                .onFailure { Log.e(TAG, "extract failed for ${cut.dest.name}", it) }
                .getOrDefault(-1L)
            // A thrown extract maps to -1, which becomes ok = false with a duration of 0.
            Result(cut, actual >= 0L, actual.coerceAtLeast(0L))
        }
    }

    /**
     * Copies the samples of [cut] into [Cut.dest]. Returns the written duration
     * in ms; throws if there is no audio track or no sample in the range.
     */
    private fun extract(source: File, cut: Cut): Long {
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        var wrote = 0
        var firstUs = -1L
        var lastUs = 0L
        try {
            extractor.setDataSource(source.absolutePath)
            val track = audioTrack(extractor)
                ?: error("no audio track in ${source.name}")
            val format = extractor.getTrackFormat(track)
            extractor.selectTrack(track)

            cut.dest.parentFile?.mkdirs()
            if (cut.dest.exists()) cut.dest.delete() // overwrite an existing clip
            muxer = MediaMuxer(cut.dest.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // MediaMuxer takes tracks only before start(), so the track is added first.
            val outTrack = muxer.addTrack(format)
            muxer.start()

            val bufSize = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else DEFAULT_BUFFER
            // The buffer is never smaller than 256 KiB, even when the format advertises a smaller
            // max input size.
            val buffer = ByteBuffer.allocate(bufSize.coerceAtLeast(DEFAULT_BUFFER))
            val info = MediaCodec.BufferInfo()

            // Millisecond bounds become microseconds for the extractor; for example startMs 5000
            // gives 5_000_000.
            val startUs = cut.startMs * 1000L
            val endUs = cut.endMs * 1000L
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

            while (true) {
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                val sampleUs = extractor.sampleTime
                if (sampleUs > endUs) break
                // The seek lands on the sync sample at or before startUs, and that first sample is
                // always kept even when it is earlier than startUs; later samples before startUs
                // are skipped.
                if (sampleUs < startUs && firstUs >= 0) {
                    if (!extractor.advance()) break
                    continue
                }
                if (firstUs < 0) firstUs = sampleUs
                info.apply {
                    offset = 0
                    this.size = size
                    // Timestamps are rebased so the clip starts at 0; a first sample at 4_980_000
                    // µs is written at 0.
                    presentationTimeUs = (sampleUs - firstUs).coerceAtLeast(0L)
                    flags = extractor.sampleFlags
                }
                muxer.writeSampleData(outTrack, buffer, info)
                wrote++
                lastUs = sampleUs
                if (!extractor.advance()) break
            }
            if (wrote == 0) error("no samples in range ${cut.startMs}-${cut.endMs}ms")
            // The span runs from the first to the last written sample's start, so the last
            // sample's own length is not counted; samples at 5_000_000 and 7_977_000 µs give 2977.
            return ((lastUs - firstUs) / 1000L).coerceAtLeast(0L)
        } finally {
            // Each teardown call is wrapped on its own, so a failing stop(), for example on an
            // unstarted muxer, still lets both releases run.
            runCatching { muxer?.stop() }
            runCatching { muxer?.release() }
            runCatching { extractor.release() }
        }
    }

    private fun audioTrack(extractor: MediaExtractor): Int? {
        for (i in 0 until extractor.trackCount) {
            val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
            if (mime.startsWith("audio/")) return i
        }
        return null
    }
}
