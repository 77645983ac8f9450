/*
 * Renders a portrait H.264 video frame by frame on the calling thread and muxes it with an
 * existing audio file. render fixes each card's start time and picks the card for every frame
 * timestamp. It paints that card through drawCard and drawViz onto one reused bitmap, converts the
 * pixels with toNv12 and queues them to the encoder. The local drain function moves encoded output
 * into the muxer and is the only place tracks are added and the muxer started, so it must see the
 * format change before any sample is written. Audio samples are copied only after the video stream
 * has ended.
 */
package ca.zenleren.voicebible.audio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import ca.zenleren.voicebible.model.VideoStyle
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.sin

/**
 * VideoPackager turns a joined reading into a video: the cards (the passage,
 * each verse, each reflection, the envelope) are drawn one after the other,
 * each for its own length, in the reader's [VideoStyle] (the look of the
 * on-screen preview), encoded to H.264 with [MediaCodec] and muxed with the
 * reading's audio into MPEG-4 with [MediaMuxer]. The audio is copied, not
 * re-encoded.
 *
 * Any failure throws; the caller then sends the audio alone.
 */
object VideoPackager {

    /**
     * Output frame size; the NV12 buffer for it takes 720 × 1280 × 3 / 2 = 1,382,400 bytes, and
     * toNv12 needs both sides even.
     */
    private const val WIDTH = 720
    private const val HEIGHT = 1280
    /**
     * At 15 frames per second, frames are about 66.7 ms apart.
     */
    private const val FPS = 15
    private const val BIT_RATE = 2_000_000
    private const val TIMEOUT_US = 10_000L
    /**
     * Lower bound for the audio copy buffer, 262,144 bytes.
     */
    private const val DEFAULT_BUFFER = 256 * 1024
    /**
     * Envelope window length; a time t seconds into the audio reads level index t × 20.
     */
    private const val VOICE_WINDOW_MS = 50
    /**
     * Side margin of the header and the text, in pixels; the text column is 720 − 2 × 64 = 592
     * wide.
     */
    private const val PAD = 64f
    /**
     * Top of the text area, below the header rows at 150 and 186; the body is clipped to start
     * here.
     */
    private const val BODY_TOP = 240f

    /** One card of the video, shown for [durationMs]. */
    data class Card(val kind: Kind, val title: String, val text: String, val durationMs: Long) {
        /**
         * Only REFLECTION changes how drawCard paints a card; the other kinds are drawn alike.
         */
        enum class Kind { ANNOUNCEMENT, VERSE, REFLECTION, ENVELOPE }
    }

    /**
     * Writes [dest] with the [cards] over [audio] and returns it; null when
     * there is no card to show. The video lasts as long as the audio; the last
     * card stays up until the audio ends.
     */
    fun render(
        audio: File,
        cards: List<Card>,
        title: String,
        readerName: String?,
        dest: File,
        style: VideoStyle,
    ): File? {
        // Returns before anything is opened, so an empty card list creates no file.
        if (cards.isEmpty()) return null
        val extractor = MediaExtractor()
        var encoder: MediaCodec? = null
        var muxer: MediaMuxer? = null
        try {
            extractor.setDataSource(audio.absolutePath)
            // first throws when the file has no audio track, and getLong below throws without a
            // duration; both failures propagate out of render.
            val audioIndex = (0 until extractor.trackCount).first {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            }
            val audioFormat = extractor.getTrackFormat(audioIndex)
            val durationUs = audioFormat.getLong(MediaFormat.KEY_DURATION)
            // The voice drives the visualiser; without an envelope the synthetic pulse does.
            val levels = AudioEnvelope.extract(audio, VOICE_WINDOW_MS)
            // Maps a time to a level: 1.23 s reads window 24 (1230 / 50 = 24.6, truncated),
            // negative times read window 0, and times past the envelope read 0.
            val levelAt: (Float) -> Float = { sec ->
                if (levels.isEmpty()) SyntheticVoice.level(sec)
                else levels.getOrElse((sec.coerceAtLeast(0f) * 1000f / VOICE_WINDOW_MS).toInt()) { 0f }
            }

            dest.parentFile?.mkdirs()
            // Any earlier output at this path is removed before the muxer writes a new file.
            if (dest.exists()) dest.delete()
            val videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT).apply {
                // Semi-planar YUV 4:2:0, the layout toNv12 writes; the encoder is asked for a key
                // frame every 2 s.
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
                setInteger(MediaFormat.KEY_FRAME_RATE, FPS)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
            }
            // Stored in the outer var right away, so the finally block can stop and release
            // whatever was created before a failure.
            val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).also { encoder = it }
            enc.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            enc.start()
            val mux = MediaMuxer(dest.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { muxer = it }

            // The tracks are added once the encoder has told its output format (with the
            // H.264 parameter sets), since the muxer takes tracks only before start().
            var videoTrack = -1
            var audioTrack = -1
            val info = MediaCodec.BufferInfo()
            // Before end of stream it polls with no wait and returns as soon as no output is
            // ready; at end of stream it waits and keeps looping until the buffer carrying the
            // end-of-stream flag comes out.
            fun drain(endOfStream: Boolean) {
                while (true) {
                    val o = enc.dequeueOutputBuffer(info, if (endOfStream) TIMEOUT_US else 0L)
                    if (o == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        if (!endOfStream) return
                    } else if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        videoTrack = mux.addTrack(enc.outputFormat)
                        // The audio track takes the extractor's format unchanged, matching the
                        // samples copied in later.
                        audioTrack = mux.addTrack(audioFormat)
                        mux.start()
                    } else if (o >= 0) {
                        // The parameter sets already went in with the output format.
                        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
                        // Written with the encoder's timestamps, which are the tMs values queued
                        // below, in microseconds.
                        if (info.size > 0) mux.writeSampleData(videoTrack, enc.getOutputBuffer(o)!!, info)
                        enc.releaseOutputBuffer(o, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                    }
                }
            }

            // One bitmap, canvas and pair of pixel buffers serve every frame, so each frame must
            // repaint the whole canvas; drawCard starts with drawColor for that.
            val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val argb = IntArray(WIDTH * HEIGHT)
            val yuv = ByteArray(WIDTH * HEIGHT * 3 / 2)
            // Each card starts where the one before it ends.
            val starts = cards.runningFold(0L) { at, card -> at + card.durationMs }
            // For example 4.5 s of audio at 15 fps is 68 frames, the last at 4.467 s.
            val frames = ((durationUs * FPS + 999_999) / 1_000_000).toInt().coerceAtLeast(1)
            for (n in 0 until frames) {
                // Frame times are truncated to whole milliseconds: frame 1 is at 66 ms, frame 2 at
                // 133 ms.
                val tMs = n * 1000L / FPS
                // The card whose start is the latest not after tMs; with the starts above, 8000 ms
                // picks the third card, and zero-length cards that share a start give way to the
                // later one.
                val i = cards.indices.lastOrNull { starts[it] <= tMs } ?: 0
                val card = cards[i]
                // The last card runs to the end of the audio, so its length is what remains.
                val cardMs = if (i == cards.lastIndex) (durationUs / 1000 - starts[i]) else card.durationMs
                // With 10,000 ms of audio and a last card starting at 8000, its length is 2000 ms;
                // cards that start after the audio ends are never reached by any frame.
                drawCard(canvas, card, (tMs - starts[i]) / 1000f, cardMs.coerceAtLeast(1L) / 1000f,
                    tMs / 1000f, levelAt, title, readerName, style)
                bitmap.getPixels(argb, 0, WIDTH, 0, 0, WIDTH, HEIGHT)
                toNv12(argb, yuv)

                // While the encoder has no free input buffer, its output is drained so that it can
                // free one.
                var input = enc.dequeueInputBuffer(TIMEOUT_US)
                while (input < 0) {
                    drain(false)
                    input = enc.dequeueInputBuffer(TIMEOUT_US)
                }
                enc.getInputBuffer(input)!!.apply { clear(); put(yuv) }
                // Presentation time in microseconds, for example frame 1 at 66,000 µs.
                enc.queueInputBuffer(input, 0, yuv.size, tMs * 1000L, 0)
                drain(false)
            }
            var last = enc.dequeueInputBuffer(TIMEOUT_US)
            while (last < 0) {
                drain(false)
                last = enc.dequeueInputBuffer(TIMEOUT_US)
            }
            // An empty end-of-stream buffer stamped one frame past the last: 68 frames give
            // 4,533,333 µs.
            enc.queueInputBuffer(last, 0, 0, frames * 1_000_000L / FPS, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            // Blocks until the encoder has flushed every frame, so the video track is complete
            // before the audio goes in.
            drain(true)

            // The reading's audio, sample for sample.
            extractor.selectTrack(audioIndex)
            val bufSize = if (audioFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else DEFAULT_BUFFER
            // Never smaller than 256 KiB, and larger when the track declares a bigger maximum
            // sample.
            val buffer = ByteBuffer.allocate(maxOf(bufSize, DEFAULT_BUFFER))
            while (true) {
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                // The shared BufferInfo is reused for audio with the extractor's own timestamp and
                // flags, so samples keep their original timing.
                info.set(0, size, extractor.sampleTime, extractor.sampleFlags)
                mux.writeSampleData(audioTrack, buffer, info)
                if (!extractor.advance()) break
            }
            // Finishes the MPEG-4 file; a failure here throws like any other.
            mux.stop()
            return dest
        } finally {
            // Cleanup runs on success and on failure alike; each step is wrapped, so one failing
            // release does not skip the others or replace the exception being thrown.
            runCatching { encoder?.stop() }
            runCatching { encoder?.release() }
            runCatching { muxer?.release() }
            runCatching { extractor.release() }
        }
    }

    /**
     * Draws one frame of [card], [local] seconds into it: the reference in the
     * accent over a short rule, the reading's title and reader at the right,
     * the text revealed by the style's transition, and the voice visualiser.
     * A reflection gets the tinted backdrop and the full-frame visualiser when
     * the style asks for them.
     */
    private fun drawCard(
        c: Canvas,
        card: Card,
        local: Float,
        cardSec: Float,
        tSec: Float,
        levelAt: (Float) -> Float,
        title: String,
        readerName: String?,
        style: VideoStyle,
    ) {
        val commentary = card.kind == Card.Kind.REFLECTION
        // A reflection with commentaryContrast gets the background moved 30 % toward the accent;
        // otherwise the background is forced opaque by setting its alpha byte.
        c.drawColor(
            if (commentary && style.commentaryContrast) blend(style.background, style.accent, 0.30f)
            else style.background or 0xFF000000.toInt(),
        )
        // The full-frame visualiser is drawn first, so the text lies over it, and it then takes
        // the place of the bottom strip.
        val fullLayer = commentary && style.commentaryFullViz && style.viz != VideoStyle.Viz.NONE
        if (fullLayer) drawViz(c, style, levelAt, tSec, fullScreen = true)

        val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = style.accent
            textSize = 26f
            letterSpacing = 0.12f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        // The card title sits on baseline 150, with an 80 × 4 px accent rule just below it, from x
        // 64 to 144.
        c.drawText(card.title.uppercase(), PAD, 150f, label)
        c.drawRect(PAD, 164f, PAD + 80f, 168f, label)
        // The same paint is reused at 40 % alpha of the text colour and right-aligned to x 656 for
        // the reading's title and, on baseline 186, the reader's name.
        label.color = withAlpha(style.text, 0.4f)
        label.textAlign = Paint.Align.RIGHT
        c.drawText(title.uppercase(), WIDTH - PAD, 150f, label)
        // A null or blank reader name draws no line.
        readerName?.takeIf { it.isNotBlank() }?.let {
            c.drawText("READ BY ${it.trim().uppercase()}", WIDTH - PAD, 186f, label)
        }

        // The announcement and a card with no text show their title as the text.
        val body = card.text.ifBlank { card.title }
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = style.text
            textSize = 46f
            typeface = Typeface.SERIF
        }
        val width = (WIDTH - 2 * PAD).toInt()
        // Wraps the body at 592 px, with lines spaced 1.3 times the font height.
        val layout = StaticLayout.Builder.obtain(body, 0, body.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(0f, 1.3f)
            .build()
        // Cubic ease-out over the first 0.42 s of the card.
        val p = (local / 0.42f).coerceIn(0f, 1f)
        // For example, 0.21 s into a card p = 0.5 and ease = 0.875, so SLIDE leaves the text 0.125
        // × 592 = 74 px right of its place.
        val ease = 1f - (1f - p) * (1f - p) * (1f - p)
        var dx = 0f
        var dy = 0f
        when (style.transition) {
            VideoStyle.Transition.SLIDE -> dx = (1f - ease) * width
            VideoStyle.Transition.RISE -> dy = (1f - ease) * layout.height * 0.35f
            // A steady upward scroll across the whole card.
            VideoStyle.Transition.TELEPROMPTER -> dy = layout.height * (0.45f - (local / cardSec) * 0.9f)
            VideoStyle.Transition.STILL -> Unit
        }
        c.save()
        // The clip keeps sliding or scrolling text out of the header rows above 240.
        c.clipRect(0f, BODY_TOP, WIDTH.toFloat(), HEIGHT.toFloat())
        // Centres the text block in the 1040 px below BODY_TOP: a 400 px layout starts at 240 +
        // 320 = 560, then shifts by the transition offsets.
        c.translate(PAD + dx, BODY_TOP + (HEIGHT - BODY_TOP - layout.height) / 2f + dy)
        layout.draw(c)
        c.restore()

        // The strip goes last, over the text, and only when no full-frame layer was drawn.
        if (!fullLayer && style.viz != VideoStyle.Viz.NONE) drawViz(c, style, levelAt, tSec, fullScreen = false)
    }

    /** The style's voice visualiser, as the preview draws it: a bottom strip, or the whole frame. */
    private fun drawViz(c: Canvas, style: VideoStyle, levelAt: (Float) -> Float, tSec: Float, fullScreen: Boolean) {
        val w = WIDTH.toFloat()
        val h = HEIGHT.toFloat()
        // Only ORB and RING use this level at the current time; BARS and WAVE sample their own
        // past times.
        val level = levelAt(tSec)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        fun accent(alpha: Float) = withAlpha(style.accent, alpha)
        when (style.viz) {
            VideoStyle.Viz.BARS -> {
                // 36 bars, each 0.07 s further back in time than the one to its right.
                val n = 36
                paint.color = accent(if (fullScreen) 0.22f else 0.90f)
                val maxH = if (fullScreen) h * 0.50f else h * 0.075f
                val baseY = if (fullScreen) h * 0.75f else h - h * 0.085f
                val padding = w * 0.095f
                // With 68.4 px side padding and 4 px gaps, each bar is (720 − 136.8 − 140) / 36 ≈
                // 12.3 px wide.
                val barW = (w - padding * 2f - 4f * (n - 1)) / n
                for (i in 0 until n) {
                    // The rightmost bar shows the current time and the leftmost 35 × 0.07 = 2.45 s
                    // earlier; the 6 px added keep a silent bar visible.
                    val f = levelAt(tSec - (n - 1 - i) * 0.07f) * maxH + 6f
                    val x = padding + i * (barW + 4f)
                    c.drawRoundRect(x, baseY - f, x + barW, baseY, barW / 2f, barW / 2f, paint)
                }
            }
            VideoStyle.Viz.WAVE -> {
                // 46 lines mirrored about a baseline, 0.055 s apart in time.
                val n = 46
                paint.color = accent(if (fullScreen) 0.30f else 0.90f)
                val amp = (if (fullScreen) 0.30f else 0.055f) * h
                val midY = if (fullScreen) h / 2f else h - h * 0.10f
                val padding = w * 0.06f
                // (720 − 86.4) / 46 ≈ 13.8 px per line, with a stroke about half that.
                val spacing = (w - 2 * padding) / n
                val strokeW = (spacing * 0.5f).coerceAtLeast(1.5f)
                for (i in 0 until n) {
                    // Half-height of each line: a floor of 0.6 stroke widths plus the level scaled
                    // by amp; the leftmost line is 45 × 0.055 = 2.475 s back.
                    val h2 = strokeW * 0.6f + levelAt(tSec - (n - 1 - i) * 0.055f) * amp
                    val x = padding + i * spacing + (spacing - strokeW) / 2f
                    c.drawRoundRect(x, midY - h2, x + strokeW, midY + h2, strokeW / 2f, strokeW / 2f, paint)
                }
            }
            VideoStyle.Viz.ORB -> {
                // A core that grows with the voice inside a glow 2.2 times its radius.
                val cy = if (fullScreen) h / 2f else h - h * 0.13f
                // In the strip, the core grows from 25.9 px at silence to 72 px at full level.
                val core = if (fullScreen) 0.24f * w + level * w * 0.26f else 0.036f * w + level * w * 0.064f
                val ring = (core * 2.2f).coerceAtLeast(1f)
                // The glow fades from the accent at its centre to fully transparent at the ring
                // radius.
                paint.shader = RadialGradient(w / 2f, cy, ring,
                    accent(if (fullScreen) 0.30f else 0.55f), accent(0f), Shader.TileMode.CLAMP)
                c.drawCircle(w / 2f, cy, ring, paint)
                paint.shader = null
                paint.color = accent(if (fullScreen) 0.25f else 0.85f)
                c.drawCircle(w / 2f, cy, core, paint)
            }
            VideoStyle.Viz.RING -> {
                // An inner ring that thickens with the voice and a faint outer one that widens.
                val cy = if (fullScreen) h / 2f else h - h * 0.13f
                val diam = w * (if (fullScreen) 0.36f else 0.086f)
                // The stroke style stays on this paint only, which is made anew for each call.
                paint.style = Paint.Style.STROKE
                paint.color = accent(if (fullScreen) 0.30f else 0.90f)
                // The stroke grows from 3 px at silence to 17 px in the strip or 29 px full-frame.
                paint.strokeWidth = (if (fullScreen) 26f else 14f) * level + 3f
                c.drawCircle(w / 2f, cy, diam, paint)
                paint.color = accent(if (fullScreen) 0.12f else 0.35f)
                paint.strokeWidth = 2f
                c.drawCircle(w / 2f, cy, diam + 14f + 30f * level, paint)
            }
            VideoStyle.Viz.CANDLE -> {
                // A candle on a 720-unit grid whose flame grows, sways and glows with the voice.
                val s = w / 720f * (if (fullScreen) 2.6f else 1f)
                val flameH = (level * 96f + 44f) * s
                val cx = w / 2f
                val bottom = if (fullScreen) h * 0.72f else h - 78f * s
                val top = bottom - 96f * s
                // Sideways sway of the flame tip: sin(11 t), with an amplitude of 3 units at
                // silence and 14 at full level.
                val flick = sin(tSec * 11f) * (3f + 11f * level) * s
                val flameX = cx + flick
                val glow = ((150f + 130f * level) * s).coerceAtLeast(1f)
                paint.shader = RadialGradient(flameX, top - flameH * 0.4f, glow,
                    withAlpha(0xFFE89B3C.toInt(), if (fullScreen) 0.30f else 0.20f + 0.15f * level),
                    0x00E89B3C, Shader.TileMode.CLAMP)
                c.drawCircle(flameX, top - flameH * 0.4f, glow, paint)
                paint.shader = null
                paint.color = withAlpha(0xFFE89B3C.toInt(), 0.92f)
                // The flame: two quadratic curves from the base corners to the swaying tip, closed
                // by a shallow curve below the base.
                c.drawPath(Path().apply {
                    moveTo(cx - 15f * s, top)
                    quadTo(cx - 15f * s, top - flameH * 0.55f, flameX, top - flameH)
                    quadTo(cx + 15f * s, top - flameH * 0.55f, cx + 15f * s, top)
                    quadTo(cx, top + 8f * s, cx - 15f * s, top)
                    close()
                }, paint)
                paint.color = withAlpha(0xFFFFE9B8.toInt(), 0.95f)
                c.drawCircle(cx + flick * 0.5f, top - flameH * 0.28f, 9f * s, paint)
                paint.color = withAlpha(0xFF7FA0C8.toInt(), 0.50f)
                c.drawCircle(cx, top - 3f * s, 4.5f * s, paint)
                paint.color = 0xFF2A1F14.toInt()
                paint.strokeWidth = 3f * s
                c.drawLine(cx, top, cx, top + 12f * s, paint)
                paint.color = withAlpha(0xFFF0E4C8.toInt(), if (fullScreen) 0.50f else 0.90f)
                c.drawRoundRect(cx - 22f * s, top + 10f * s, cx + 22f * s, bottom + 20f * s, 8f * s, 8f * s, paint)
            }
            VideoStyle.Viz.NONE -> Unit
        }
    }

    /**
     * Replaces the alpha byte with alpha × 255, truncated: 0.4 gives 102 and 0.9 gives 229; the
     * colour's own alpha is dropped.
     */
    private fun withAlpha(color: Int, alpha: Float): Int =
        ((alpha * 255).toInt() shl 24) or (color and 0xFFFFFF)

    /** [c1] moved [t] of the way to [c2], fully opaque. */
    private fun blend(c1: Int, c2: Int, t: Float): Int {
        // Linear mix of one 8-bit channel, truncated: 0 moving toward 255 at t = 0.3 gives 76.
        fun ch(shift: Int) = (((c1 shr shift) and 0xFF) * (1f - t) + ((c2 shr shift) and 0xFF) * t).toInt()
        return (0xFF shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    /** ARGB pixels to NV12: the full-size luma plane, then interleaved U and V at half size (BT.601). */
    private fun toNv12(argb: IntArray, out: ByteArray) {
        // The chroma plane starts right after the WIDTH × HEIGHT luma bytes.
        var uv = WIDTH * HEIGHT
        for (y in 0 until HEIGHT) {
            for (x in 0 until WIDTH) {
                val p = argb[y * WIDTH + x]
                val r = (p shr 16) and 0xFF
                val g = (p shr 8) and 0xFF
                val b = p and 0xFF
                // Integer BT.601 limited range: black maps to 16 and white to 235, since (220 ×
                // 255 + 128) >> 8 = 219.
                out[y * WIDTH + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
                // Chroma comes from the top-left pixel of each 2 × 2 block, not an average, and
                // fills WIDTH × HEIGHT / 2 bytes in U, V order.
                if (y % 2 == 0 && x % 2 == 0) {
                    out[uv++] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                    out[uv++] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                }
            }
        }
    }
}
