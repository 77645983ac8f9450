// Stands in for the device's MP4 container code (its MPEG-4 writer and extractor), shared by the
// recorder, extractor, muxer and metadata stand-ins: the work is handed on to mp4parser
// (org.mp4parser:muxer over isoparser). Tracks are AAC audio ("mp4a", timescale = sample rate)
// or H.264 video ("avc1", timescale 90 kHz); every sample is stored as a sync sample.
package ca.zenleren.voicebible.stubs

import android.media.MediaFormat
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.AudioSpecificConfig
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.DecoderConfigDescriptor
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.ESDescriptor
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.SLConfigDescriptor
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox
import org.mp4parser.boxes.iso14496.part15.AvcConfigurationBox
import org.mp4parser.boxes.sampleentry.AudioSampleEntry
import org.mp4parser.boxes.sampleentry.SampleEntry
import org.mp4parser.boxes.sampleentry.VisualSampleEntry
import org.mp4parser.muxer.AbstractTrack
import org.mp4parser.muxer.Movie
import org.mp4parser.muxer.Sample
import org.mp4parser.muxer.SampleImpl
import org.mp4parser.muxer.Track
import org.mp4parser.muxer.TrackMetaData
import org.mp4parser.muxer.builder.DefaultMp4Builder
import org.mp4parser.muxer.container.mp4.MovieCreator
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

internal object Mp4 {

    private const val VIDEO_TIMESCALE = 90_000L
    private val AAC_RATES = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000)

    /** One track being written: its format and its samples with their times. */
    class Out(val format: MediaFormat) {
        val samples = ArrayList<ByteArray>()
        val timesUs = ArrayList<Long>()
    }

    fun write(file: File, tracks: List<Out>) {
        val movie = Movie()
        tracks.forEach { movie.addTrack(OutTrack(it)) }
        FileOutputStream(file).use { DefaultMp4Builder().build(movie).writeContainer(it.channel) }
    }

    fun read(path: String): List<Track> = MovieCreator.build(path).tracks

    /** Each sample's start in microseconds. */
    fun timesUs(track: Track): LongArray {
        val scale = track.trackMetaData.timescale
        var at = 0L
        return LongArray(track.sampleDurations.size) { i -> (at * 1_000_000 / scale).also { at += track.sampleDurations[i] } }
    }

    /** The format the device's extractor reports for [track]. */
    fun formatOf(track: Track): MediaFormat {
        val durationUs = track.duration * 1_000_000 / track.trackMetaData.timescale
        val format = when (val entry = track.sampleEntries.first()) {
            is AudioSampleEntry -> MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, entry.sampleRate.toInt(), entry.channelCount,
            )
            is VisualSampleEntry -> MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, entry.width, entry.height)
            else -> error("no stand-in for ${entry.type}")
        }
        format.setLong(MediaFormat.KEY_DURATION, durationUs)
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, track.samples.maxOf { it.size }.toInt())
        return format
    }

    private class OutTrack(private val out: Out) : AbstractTrack("stub") {
        private val video = out.format.getString(MediaFormat.KEY_MIME) == MediaFormat.MIMETYPE_VIDEO_AVC
        private val meta = TrackMetaData().apply {
            timescale = if (video) VIDEO_TIMESCALE else out.format.getInteger(MediaFormat.KEY_SAMPLE_RATE).toLong()
            if (video) {
                width = out.format.getInteger(MediaFormat.KEY_WIDTH).toDouble()
                height = out.format.getInteger(MediaFormat.KEY_HEIGHT).toDouble()
            }
        }
        private val entry: SampleEntry = if (video) avc1(out.format) else mp4a(out.format)

        // Each sample lasts until the next one starts; the last one as long as the one before it
        // (an audio frame's 1024 samples when it is alone).
        private val units = out.timesUs.map { (it * meta.timescale + 500_000) / 1_000_000 }
        private val durations = LongArray(units.size) { i ->
            when {
                i + 1 < units.size -> units[i + 1] - units[i]
                i > 0 -> units[i] - units[i - 1]
                else -> if (video) VIDEO_TIMESCALE / 30 else 1024L
            }
        }

        override fun getSampleEntries(): List<SampleEntry> = listOf(entry)
        override fun getSampleDurations() = durations
        override fun getTrackMetaData() = meta
        override fun getHandler() = if (video) "vide" else "soun"
        override fun getSamples(): List<Sample> = out.samples.map { SampleImpl(ByteBuffer.wrap(it), entry) }
        override fun close() = Unit
    }

    private fun mp4a(format: MediaFormat): SampleEntry {
        val rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        val config = AudioSpecificConfig().apply {
            setOriginalAudioObjectType(2) // AAC LC
            setSamplingFrequencyIndex(AAC_RATES.indexOf(rate))
            channelConfiguration = channels
        }
        val decoder = DecoderConfigDescriptor().apply {
            setObjectTypeIndication(0x40)
            setStreamType(5)
            setBufferSizeDB(1536)
            setAudioSpecificInfo(config)
        }
        val es = ESDescriptor().apply {
            setSlConfigDescriptor(SLConfigDescriptor().apply { predefined = 2 })
            setDecoderConfigDescriptor(decoder)
        }
        return AudioSampleEntry("mp4a").apply {
            channelCount = channels
            sampleRate = rate.toLong()
            sampleSize = 16
            setDataReferenceIndex(1)
            addBox(ESDescriptorBox().apply { setEsDescriptor(es) })
        }
    }

    private fun avc1(format: MediaFormat): SampleEntry {
        // The parameter sets come in the encoder's output format as csd-0 and csd-1, each
        // behind a four-byte start code.
        fun nal(key: String): ByteBuffer {
            val b = format.getByteBuffer(key)!!.duplicate()
            b.position(4)
            return b.slice()
        }
        val sps = nal("csd-0")
        return VisualSampleEntry("avc1").apply {
            width = format.getInteger(MediaFormat.KEY_WIDTH)
            height = format.getInteger(MediaFormat.KEY_HEIGHT)
            setDataReferenceIndex(1)
            addBox(AvcConfigurationBox().apply {
                configurationVersion = 1
                avcProfileIndication = sps.get(1).toInt() and 0xFF
                profileCompatibility = sps.get(2).toInt() and 0xFF
                avcLevelIndication = sps.get(3).toInt() and 0xFF
                lengthSizeMinusOne = 3
                sequenceParameterSets = listOf(sps)
                pictureParameterSets = listOf(nal("csd-1"))
            })
        }
    }
}
