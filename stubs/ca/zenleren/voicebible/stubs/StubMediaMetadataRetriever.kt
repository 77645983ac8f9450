// Stands in for the device's metadata reader behind android.media.MediaMetadataRetriever
// (Robolectric's own shadow only answers what a test put in): the duration is read from the
// MP4 file by mp4parser (see Mp4), as the longest of its tracks.
package ca.zenleren.voicebible.stubs

import android.media.MediaMetadataRetriever
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaMetadataRetriever::class)
class StubMediaMetadataRetriever {

    private var durationMs: Long? = null

    @Implementation
    protected fun setDataSource(path: String) {
        val tracks = Mp4.read(path)
        durationMs = tracks.maxOf { it.duration * 1000 / it.trackMetaData.timescale }
        tracks.forEach { it.close() }
    }

    @Implementation
    protected fun extractMetadata(key: Int): String? =
        if (key == MediaMetadataRetriever.METADATA_KEY_DURATION) durationMs?.toString() else null
}
