// Stands in for the device's MP4 writer behind android.media.MediaMuxer (Robolectric's own
// shadow writes the raw samples, not an MP4): the samples are kept per track and stop() has
// mp4parser write the file (see Mp4).
package ca.zenleren.voicebible.stubs

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.nio.ByteBuffer

@Implements(MediaMuxer::class)
class StubMediaMuxer {

    private lateinit var file: File
    private val tracks = ArrayList<Mp4.Out>()
    private var started = false

    @Implementation
    protected fun __constructor__(path: String, format: Int) {
        file = File(path)
        // The device opens (and empties) the file at once.
        file.writeBytes(ByteArray(0))
    }

    @Implementation
    protected fun addTrack(format: MediaFormat): Int {
        check(!started) { "Muxer is not initialized." }
        tracks += Mp4.Out(format)
        return tracks.lastIndex
    }

    @Implementation
    protected fun start() {
        check(tracks.isNotEmpty()) { "Failed to start the muxer" }
        started = true
    }

    @Implementation
    protected fun writeSampleData(trackIndex: Int, data: ByteBuffer, info: MediaCodec.BufferInfo) {
        check(started) { "writeSampleData() is called in invalid state" }
        val bytes = ByteArray(info.size)
        data.duplicate().apply { position(info.offset) }.get(bytes)
        tracks[trackIndex].samples += bytes
        tracks[trackIndex].timesUs += info.presentationTimeUs
    }

    @Implementation
    protected fun stop() {
        check(started) { "Can't stop due to wrong state." }
        started = false
        Mp4.write(file, tracks)
    }

    @Implementation
    protected fun release() = Unit
}
