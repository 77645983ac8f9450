// Stands in for the device's MP4 reader behind android.media.MediaExtractor (Robolectric's own
// shadow returns no samples): the file is read by mp4parser (see Mp4); one selected track's
// samples are handed out in order, each with its time and as a sync sample.
package ca.zenleren.voicebible.stubs

import android.media.MediaExtractor
import android.media.MediaFormat
import org.mp4parser.muxer.Track
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.nio.ByteBuffer

@Implements(MediaExtractor::class)
class StubMediaExtractor {

    private var tracks: List<Track> = emptyList()
    private var track: Track? = null
    private var timesUs = LongArray(0)
    private var endUs = 0L
    private var index = 0

    @Implementation
    protected fun setDataSource(path: String) {
        tracks = Mp4.read(path)
    }

    @Implementation
    protected fun getTrackCount(): Int = tracks.size

    @Implementation
    protected fun getTrackFormat(index: Int): MediaFormat = Mp4.formatOf(tracks[index])

    @Implementation
    protected fun selectTrack(index: Int) {
        track = tracks[index]
        timesUs = Mp4.timesUs(tracks[index])
        endUs = tracks[index].duration * 1_000_000 / tracks[index].trackMetaData.timescale
        this.index = 0
    }

    /**
     * Every sample is a sync sample: the seek lands on the last one at or before [timeUs], and
     * past the end of the track on no sample at all.
     */
    @Implementation
    protected fun seekTo(timeUs: Long, mode: Int) {
        index = if (timeUs >= endUs) timesUs.size else timesUs.indexOfLast { it <= timeUs }.coerceAtLeast(0)
    }

    @Implementation
    protected fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        val sample = track?.samples?.getOrNull(index) ?: return -1
        val data = sample.asByteBuffer()
        val size = data.remaining()
        buffer.clear()
        buffer.position(offset)
        buffer.put(data)
        buffer.position(offset).limit(offset + size)
        return size
    }

    @Implementation
    protected fun getSampleTime(): Long = timesUs.getOrElse(index) { -1L }

    @Implementation
    protected fun getSampleFlags(): Int = if (index < timesUs.size) MediaExtractor.SAMPLE_FLAG_SYNC else -1

    @Implementation
    protected fun advance(): Boolean = ++index < timesUs.size

    @Implementation
    protected fun release() {
        tracks.forEach { it.close() }
        tracks = emptyList()
        track = null
    }
}
