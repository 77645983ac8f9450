/*
 * Exercises the app's audio and video classes end to end under Robolectric. Takes are made by
 * MemoRecorder or SessionRecorder while SystemClock.sleep moves the clock on. They are then cut by
 * ClipSplitter, joined by ReadingPackager, measured by AudioEnvelope, played by QueuePlayer and
 * rendered by VideoPackager. Lengths are read back through MediaMetadataRetriever and compared
 * within one or two AAC frames, since an encoded file is a whole number of frames long. All files
 * are kept under the app's files directory.
 */
package ca.zenleren.voicebible.audio

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import ca.zenleren.voicebible.VoiceBibleApp
import ca.zenleren.voicebible.model.VerseRef
import ca.zenleren.voicebible.model.VideoStyle
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Recording, cutting, joining, levels, playback and video through the app's own classes, on the
 * device stand-ins of stubs/ (the microphone hears a looped spoken feed: about 3 s of speech,
 * then 1 s of silence). Time is the Robolectric clock, moved on with SystemClock.sleep.
 */
@RunWith(RobolectricTestRunner::class)
class MediaJobsTest {
    private val app = ApplicationProvider.getApplicationContext<VoiceBibleApp>()
    /**
     * A verse reference written the way VerseRef.parse reads it.
     */
    private fun v(s: String) = VerseRef.parse(s)
    private fun file(name: String) = File(app.filesDir, name)

    /**
     * Reads the container's duration metadata in milliseconds; a file with no duration fails on
     * the !!.
     */
    private fun lengthMs(f: File): Long = MediaMetadataRetriever().run {
        setDataSource(f.absolutePath)
        extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong().also { release() }
    }

    /** A memo of [ms] by the clock, kept whatever its length. */
    private fun take(name: String, ms: Long): File {
        // stop(0) sets no minimum length, so a take of any length is kept and first is non-null.
        val memo = MemoRecorder(app)
        memo.start(file(name))
        SystemClock.sleep(ms)
        return memo.stop(0).first!!
    }

    /** One frame of audio, the breath ReadingPackager leaves after each part. */
    private val frameMs = 1024 * 1000.0 / 44100

    @Test
    fun sessionTakeIsCutIntoItsVersesAndReflection() {
        // The session recorder writes one continuous take. Each span is timed in clock
        // milliseconds from the start of that take.
        val session = SessionRecorder(app, app.graph.clipStore)
        assertTrue(session.openSession())
        session.beginVerse(v("Genesis 1:1"))
        SystemClock.sleep(2000)
        // The first argument stretches the span 200 ms past the call: this verse ends at 2000 +
        // 200 = 2200, and Genesis 1:2 begins where it ends.
        session.endVerse(200, v("Genesis 1:2"))
        SystemClock.sleep(1500)
        // The feed is still speaking: the microphone hears it.
        assertTrue(session.currentAmplitude() > 0)
        session.endVerse(200, v("Genesis 1:3"))
        SystemClock.sleep(1800)
        // null ends the last verse without opening another, at 5300 + 200 = 5500.
        session.endVerse(200, null)
        assertTrue(session.holdReflection())
        SystemClock.sleep(1200)
        // The hold lasts 1200 ms, above minMs of 500, so a span comes back.
        val (reflection, heldAt) = session.releaseReflection(v("Genesis 1:3"), minMs = 500)
        // 2000 + 1500 + 1800 = 5300. The hold starts inside the last verse's 200 ms tail, so the
        // reflection's span begins before that verse's span ends.
        assertEquals(5300L, heldAt)
        val done = session.closeSession()

        // closeSession is called at 5300 + 1200 = 6500, so the take is 6500 ms long.
        assertEquals(6500.0, lengthMs(done.file!!).toDouble(), frameMs)
        assertEquals(
            listOf(0L to 2200L, 2200L to 3700L, 3700L to 5500L, 5300L to 6500L),
            done.spans.map { it.startMs to it.endMs },
        )
        assertEquals(reflection, done.spans.last())
        // Each cut is tagged with its span, so the results can be told apart by type below.
        val cuts = done.spans.mapIndexed { i, span -> ClipSplitter.Cut(span.startMs, span.endMs, file("cut/$i.m4a"), span) }
        val results = ClipSplitter.split(done.file!!, cuts)
        assertEquals(3, results.count { it.cut.tag is SessionRecorder.Span.Verse })
        assertEquals(1, results.count { it.cut.tag is SessionRecorder.Span.Reflection })
        results.forEach {
            assertTrue(it.ok)
            // A clip runs from its first to its last frame's start: within two frames of its span.
            assertEquals(it.cut.durationMs.toDouble(), it.actualDurationMs.toDouble(), 2 * frameMs)
            assertEquals(it.cut.durationMs.toDouble(), lengthMs(it.cut.dest).toDouble(), 2 * frameMs)
        }
    }

    @Test
    fun splitterKeepsGoodCutsBesideOnesWithNoAudio() {
        // A 3 s take: the first cut starts past its end, and the second lies inside it.
        val take = take("take.m4a", 3000)
        val results = ClipSplitter.split(
            take,
            listOf(
                ClipSplitter.Cut(5000, 6000, file("past.m4a")),
                ClipSplitter.Cut(1000, 2000, file("good.m4a")),
            ),
        )
        // Results follow the order the cuts were given, not time order, and a failed cut does not
        // stop the next one.
        assertEquals(listOf(false, true), results.map { it.ok })
        assertEquals(0L, results[0].actualDurationMs)
        // An unreadable source gives no results at all, not a list of failed ones.
        assertTrue(ClipSplitter.split(file("missing.m4a"), results.map { it.cut }).isEmpty())
    }

    @Test
    fun readingPackagerJoinsPartsAndSkipsOnesThatDoNotMatch() {
        // Three takes of 2000, 1500 and 1000 ms, each labelled by its index.
        val parts = listOf(2000L, 1500L, 1000L).mapIndexed { i, ms -> ReadingPackager.Part(take("p$i.m4a", ms), "verse $i") }
        val joined = ReadingPackager.join(parts, file("send/reading.m4a"))
        assertEquals(3, joined.partsJoined)
        // Each part counts from its first to its last frame, then one frame's breath follows it.
        val spans = parts.sumOf { lengthMs(it.file) - frameMs }
        // For example, the 2000 ms take gives 2000 − frameMs of span plus frameMs of breath.
        // frameMs is 1024 × 1000 / 44100 ≈ 23.22 ms.
        assertEquals(spans + 3 * frameMs, joined.durationMs.toDouble(), 3.0)
        assertEquals(joined.durationMs.toDouble(), lengthMs(joined.file!!).toDouble(), 2.0)

        // A part at another sample rate, and a first part that is no audio at all, are skipped;
        // the first readable part sets the format.
        val other = file("other.m4a")
        // A one-second mono take at 22050 Hz, used as the part whose sample rate differs.
        MediaRecorder(app).run {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioSamplingRate(22050)
            setAudioChannels(1)
            setOutputFile(other)
            prepare()
            start()
            SystemClock.sleep(1000)
            stop()
            release()
        }
        // Text bytes under an audio file name, so no track can be read from it.
        val junk = file("junk.m4a").apply { writeText("no audio here") }
        val mixed = ReadingPackager.join(
            listOf(ReadingPackager.Part(junk, "junk"), parts[0], ReadingPackager.Part(other, "other"), parts[2]),
            file("send/mixed.m4a"),
        )
        assertEquals(2, mixed.partsJoined)
        // Skipped parts are named by their labels, in input order.
        assertEquals(listOf("junk", "other"), mixed.skipped)
        // The output is the two good parts back to back, so its length is their sum within 2 ms.
        assertEquals((lengthMs(parts[0].file) + lengthMs(parts[2].file)).toDouble(), lengthMs(mixed.file!!).toDouble(), 2.0)

        // A part whose samples stop reading part-way (its last frame is larger than the reader's
        // buffer) is skipped, but what it gave stays in the output, so the next part's come after.
        val cut = file("cut.m4a")
        // Builds an AAC track by hand: 39 zero-filled samples of 2048 bytes, then a last one of 1
        // shl 20 bytes. Samples are stamped one frame apart.
        MediaMuxer(cut.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).run {
            val track = addTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1))
            start()
            for (i in 0..39) {
                val size = if (i < 39) 2048 else 1 shl 20
                // Sample i is stamped at i × 1024 samples at 44100 Hz; for i = 1 that is
                // 1,024,000,000 / 44100 ≈ 23219 µs.
                writeSampleData(track, ByteBuffer.allocate(size), MediaCodec.BufferInfo().apply { set(0, size, i * 1024L * 1_000_000 / 44100, 0) })
            }
            stop()
            release()
        }
        val broken = ReadingPackager.join(listOf(parts[0], ReadingPackager.Part(cut, "cut"), parts[2]), file("send/broken.m4a"))
        // Only two parts are counted as joined, and the cut part is named as skipped.
        assertEquals(2 to listOf("cut"), broken.partsJoined to broken.skipped)
        // Its 39 readable frames count as 38 frames from first to last, then the breath.
        assertEquals(lengthMs(parts[0].file) + 39 * frameMs + lengthMs(parts[2].file), broken.durationMs.toDouble(), 3.0)
        assertEquals(broken.durationMs.toDouble(), lengthMs(broken.file!!).toDouble(), 2.0)
    }

    @Test
    fun envelopeIsLoudWhereTheFeedSpeaksAndQuietWhereItIsSilent() {
        // 4 s: the whole feed, speech until about 3 s, then silence.
        val levels = AudioEnvelope.extract(take("feed.m4a", 4000), 50)
        // 4000 ms in windows of 50 ms gives 4000 / 50 = 80 levels.
        assertEquals(80, levels.size)
        // Windows 58 to 61, about 2.9 to 3.1 s, straddle the change from speech to silence and are
        // left out of both checks.
        val speech = levels.copyOfRange(0, 58)
        val silence = levels.copyOfRange(62, 80)
        // Above the announce screen's sound floor where words are, below its fade floor where none are.
        assertTrue(speech.count { it >= 0.16f } > speech.size / 2)
        assertTrue(silence.all { it < 0.05f })
        // A file that does not exist gives an empty array rather than an exception.
        assertEquals(0, AudioEnvelope.extract(file("nothing.m4a"), 50).size)
    }

    @Test
    fun queuePlayerPlaysTwoClipsToTheEnd() {
        val player = QueuePlayer(app)
        player.play(
            listOf(
                QueuePlayer.Item("one", take("one.m4a", 1500), QueuePlayer.Item.Kind.VERSE, 1500),
                QueuePlayer.Item("two", take("two.m4a", 1000), QueuePlayer.Item.Kind.REFLECTION, 1000),
            ),
        )
        val heard = mutableListOf<String>()
        // A 20 s cap on real time keeps a stalled player from hanging the test; the assertions
        // below then report the failure.
        val until = System.currentTimeMillis() + 20_000
        while (player.player.playbackState != Player.STATE_ENDED && System.currentTimeMillis() < until) {
            // The player works on its own thread, by the clock the main looper moves on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(1)
            // Each label is added once, when it first becomes current, so the list is the order in
            // which the clips were heard.
            player.currentItem?.label?.let { if (heard.lastOrNull() != it) heard += it }
        }
        assertEquals(Player.STATE_ENDED, player.player.playbackState)
        assertEquals(listOf("one", "two"), heard)
        assertNull(player.player.playerError)
        // Two items meet at a single seam, so one measurement is expected.
        assertEquals(1, player.measuredSeams.size)
        // Frees the underlying player once the checks are done.
        player.release()
    }

    @Test
    fun videoHasPictureAndSoundAsLongAsTheReading() {
        val audio = take("reading.m4a", 3000)
        val cards = listOf(
            VideoPackager.Card(VideoPackager.Card.Kind.ANNOUNCEMENT, "Genesis 1:1", "", 800),
            VideoPackager.Card(VideoPackager.Card.Kind.VERSE, "GEN 1 · 1", "In the beginning God created the heaven and the earth.", 1400),
            VideoPackager.Card(VideoPackager.Card.Kind.REFLECTION, "GEN 1 · 1", "a thought, after this verse", 800),
        )
        // The cards last 800 + 1400 + 800 = 3000 ms, the same as the take.
        val video = VideoPackager.render(audio, cards, "Genesis 1", "Ann", file("send/reading.mp4"), VideoStyle.preset("Midnight"))!!
        val extractor = MediaExtractor()
        extractor.setDataSource(video.absolutePath)
        // The tracks are listed by the MIME type each one's format reports.
        val mimes = (0 until extractor.trackCount).map { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME) }
        extractor.release()
        // One video track and then one audio track, in that order.
        assertEquals(listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC), mimes)
        // The picture runs to the end of the sound, to within one frame at 15 fps.
        assertEquals(lengthMs(audio).toDouble(), lengthMs(video).toDouble(), 1000.0 / 15)
    }

    @Test
    fun memoBelowItsMinimumIsDiscardedAndALongOneKept() {
        val memo = MemoRecorder(app)
        val short = file("memo/short.m4a")
        assertTrue(memo.start(short))
        SystemClock.sleep(600)
        // A 600 ms take under a minimum of 1000 returns no file, only its length.
        assertEquals(null to 600L, memo.stop(minMs = 1000))
        // The discarded memo's file is deleted.
        assertFalse(short.exists())

        val long = file("memo/long.m4a")
        assertTrue(memo.start(long))
        SystemClock.sleep(1500)
        // While recording, the level reads above zero.
        assertTrue(memo.amplitude() > 0)
        // A 1500 ms take meets the 1000 ms minimum, so its file comes back with its length.
        assertEquals(long to 1500L, memo.stop(minMs = 1000))
        assertEquals(1500.0, lengthMs(long).toDouble(), frameMs)
        // After stop, the level reads 0.
        assertEquals(0, memo.amplitude())
    }
}
