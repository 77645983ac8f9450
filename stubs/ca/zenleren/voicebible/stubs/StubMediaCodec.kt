// Stands in for the device's codecs behind android.media.MediaCodec and MediaCodecList, since no
// AAC or H.264 codec is to be had among the served packages. Robolectric's ShadowMediaCodec runs
// the buffers; this stand-in gives it, before each codec is made, two codecs of its own:
// - an "AAC" decoder that hands on the PCM samples the recorder stand-in stores in its frames,
//   with output buffers the size of a frame (also listed in MediaCodecList, where ExoPlayer
//   looks it up by name);
// - an "H.264" encoder whose frames are the raw frames deflated (not H.264), and whose output
//   format carries the parameter sets (an SPS for the configured size, a PPS) as a real
//   encoder's does.
package ca.zenleren.voicebible.stubs

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.view.Surface
import android.media.MediaCrypto
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import java.nio.ByteBuffer
import java.util.zip.Deflater

@Implements(MediaCodec::class)
class StubMediaCodec : ShadowMediaCodec() {

    @Implementation
    override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
        val decoder = CodecConfig(FRAME_BYTES, FRAME_BYTES) { input, output -> output.put(input) }
        addDecoder(AAC_DECODER, decoder)
        addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, decoder)
        addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, CodecConfig(VIDEO_FRAME_BYTES, VIDEO_FRAME_BYTES, Deflating()))
        super.__constructor__(name, nameIsType, encoder)
    }

    private class Deflating : CodecConfig.Codec {
        override fun process(input: ByteBuffer, output: ByteBuffer) {
            // The end-of-stream buffer carries no frame.
            if (!input.hasRemaining()) return
            val raw = ByteArray(input.remaining()).also { input.get(it) }
            val out = ByteArray(raw.size + 1024)
            val deflater = Deflater(Deflater.BEST_SPEED).apply { setInput(raw); finish() }
            output.put(out, 0, deflater.deflate(out))
            deflater.end()
        }

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(sps(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT))))
            // pic_parameter_set_id 0, seq_parameter_set_id 0, CAVLC, one slice group, ...
            format.setByteBuffer("csd-1", ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1, 0x68, 0xCE.toByte(), 0x3C, 0x80.toByte())))
        }

        /** A baseline-profile level 3.1 SPS for a picture of [width] by [height] (multiples of 16). */
        private fun sps(width: Int, height: Int): ByteArray {
            val bits = StringBuilder()
            fun u(n: Int, v: Int) = bits.append(Integer.toBinaryString(v).padStart(n, '0'))
            fun ue(v: Int) = Integer.toBinaryString(v + 1).let { bits.append("0".repeat(it.length - 1)).append(it) }
            u(8, 66); u(8, 0xC0); u(8, 31) // profile_idc, constraint flags, level_idc
            ue(0); ue(0); ue(0); ue(2); ue(1); u(1, 0) // sps id, log2_max_frame_num-4, poc type, log2_max_poc_lsb-4, max refs, gaps
            ue(width / 16 - 1); ue(height / 16 - 1)
            u(1, 1); u(1, 1); u(1, 0); u(1, 0) // frame_mbs_only, direct_8x8, no cropping, no VUI
            bits.append('1') // rbsp stop bit
            while (bits.length % 8 != 0) bits.append('0')
            return byteArrayOf(0, 0, 0, 1, 0x67) + ByteArray(bits.length / 8) { bits.substring(it * 8, it * 8 + 8).toInt(2).toByte() }
        }
    }

    companion object {
        const val AAC_DECODER = "c2.stub.aac.decoder"
        /** A frame of 1024 16-bit samples, up to two channels. */
        private const val FRAME_BYTES = 1024 * 2 * 2
        /** A 720x1280 NV12 frame, and room over it. */
        private const val VIDEO_FRAME_BYTES = 720 * 1280 * 3 / 2 + 4096
    }
}

/** The device's codec list, as the stand-in has it: the "AAC" decoder. */
@Implements(MediaCodecList::class)
class StubMediaCodecList {
    companion object {
        private val codecs by lazy {
            listOf(
                MediaCodecInfoBuilder.newBuilder()
                    .setName(StubMediaCodec.AAC_DECODER)
                    .setIsSoftwareOnly(true)
                    .setCapabilities(
                        MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC) })
                            .build(),
                    )
                    .build(),
            )
        }

        @JvmStatic
        @Implementation
        protected fun native_getCodecCount(): Int = codecs.size

        @JvmStatic
        @Implementation
        protected fun getNewCodecInfoAt(index: Int): MediaCodecInfo = codecs[index]

        @JvmStatic
        @Implementation
        protected fun native_getGlobalSettings(): Map<String, Any> = emptyMap()
    }
}
