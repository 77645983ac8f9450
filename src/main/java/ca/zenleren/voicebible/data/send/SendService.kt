package ca.zenleren.voicebible.data.send

import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import ca.zenleren.voicebible.audio.ReadingPackager
import ca.zenleren.voicebible.audio.VideoPackager
import ca.zenleren.voicebible.data.AnnouncementStore
import ca.zenleren.voicebible.data.ClipStore
import ca.zenleren.voicebible.data.db.VbDatabase
import ca.zenleren.voicebible.data.text.BibleRepository
import ca.zenleren.voicebible.model.Invite
import ca.zenleren.voicebible.model.VerseRef
import ca.zenleren.voicebible.model.VideoStyle

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * From selection to something worth handing over. It gathers the clip for each
 * verse in the order given (clip first, then that verse's reflections), hands them
 * to [ReadingPackager] to join into one file, optionally renders a video over it,
 * then opens the platform share sheet.
 */
class SendService(
    private val context: Context,
    private val store: ClipStore,
    private val db: VbDatabase,
    private val bible: BibleRepository,
    private val announcements: AnnouncementStore? = null,
) {

    data class Result(
        val file: File?,
        val title: String,
        val partsJoined: Int = 0,
        val skipped: List<String> = emptyList(),
        val error: String? = null,
    )

    /**
     * [envelope], when provided and present on disk, is a personal recording
     * added after the verses and the reflections. Null, or a missing file,
     * leaves it out.
     */
    suspend fun build(
        refs: List<VerseRef>,
        texts: List<String>,
        title: String,
        envelope: File? = null,
        asVideo: Boolean = false,
        /**
         * The reader's name — added to the title of the resulting file and shown
         * on the envelope card and in the video.
         */
        readerName: String? = null,
        /**
         * The look the displayed text is drawn in, when [asVideo] is true. It does
         * nothing to the audio, which is the same either way.
         */
        style: VideoStyle = VideoStyle.DEFAULT,
        /**
         * Whether the reading opens with the spoken announcement naming the
         * passage, when one is available. On by default.
         */
        announce: Boolean = true,
    ): Result = withContext(Dispatchers.IO) {
        if (refs.isEmpty()) return@withContext Result(null, title, error = "nothing to send")

        val wanted = refs.map { it.canonical }.toSet()
        /**
         * associateBy keeps the last clip found for a ref, so one clip per verse is used even if
         * several are playable.
         */
        val clipsByRef = db.clips().all()
            .filter { it.isPlayable && it.ref in wanted }
            .associateBy { it.ref }

        // One lookup for the whole selection rather than a query trip per verse.
        val reflectionsByRef = db.reflections().all()
            .filter { it.isPlayable && it.afterRef in wanted }
            .groupBy { it.afterRef }

        /**
         * Reflections alone do not make a reading; at least one verse clip must be playable.
         */
        if (clipsByRef.isEmpty()) {
            return@withContext Result(null, title, error = "none of this is in your voice yet")
        }

        val parts = mutableListOf<ReadingPackager.Part>()
        val cards = mutableListOf<VideoPackager.Card>()
        var withReflections = false

        // The announcement leads — spoken once, before the first verse — and,
        // in the video, a card naming the passage sits over it.
        if (announce && announcements != null) {
            val picks = announcements.slugsFor(bible.canonOrNull(), refs)
            val line = announcements.parts(picks)
            if (line.isNotEmpty()) {
                parts += line
                val heard = announcements.durationMs(picks)
                // The card names the span from the first to the last selected ref, or uses the
                // given title when no canon is available.
                val name = bible.canonOrNull()?.title(refs.first(), refs.last()) ?: title
                cards += VideoPackager.Card(VideoPackager.Card.Kind.ANNOUNCEMENT, name, "", heard)
            }
        }

        /**
         * Texts pair with refs by position, so a missing text gives an empty card. A verse with no
         * clip is passed over, but its reflections are still added.
         */
        refs.forEachIndexed { index, ref ->
            clipsByRef[ref.canonical]?.let { clip ->
                parts += ReadingPackager.Part(store.resolve(clip.path), "verse ${ref.verse}")
                cards += VideoPackager.Card(
                    VideoPackager.Card.Kind.VERSE,
                    bible.canonOrNull()?.short(ref) ?: ref.canonical,
                    texts.getOrElse(index) { "" },
                    clip.durationMs,
                )
            }
            // Reflections of the same verse, after its clip, in their ordinal
            // order — so a reflection never precedes the clip it answers.
            reflectionsByRef[ref.canonical].orEmpty()
                .sortedBy { it.ordinal }
                .forEach { reflection ->
                    withReflections = true
                    parts += ReadingPackager.Part(store.resolve(reflection.path), reflection.slug)
                    cards += VideoPackager.Card(
                        VideoPackager.Card.Kind.REFLECTION,
                        bible.canonOrNull()?.short(ref) ?: ref.canonical,
                        reflection.transcript?.takeIf { it.isNotBlank() } ?: "a thought, after this verse",
                        reflection.durationMs,
                    )
                }
        }

        // The envelope goes last, after the reflections. When its file is
        // missing the reading is sent without it.
        envelope?.takeIf { it.exists() }?.let { file ->
            parts += ReadingPackager.Part(file, "a word for them")
            // A null or blank reader name leaves the envelope card's second line empty.
            val named = readerName?.takeIf { it.isNotBlank() }?.let { "from ${it.trim()}" }.orEmpty()
            cards += VideoPackager.Card(
                VideoPackager.Card.Kind.ENVELOPE,
                "a word for you",
                named,
                durationMs = envelopeDurationMs(file),
            )
        }

        // The file's title: the given title, the reader's name and whether
        // reflections are included.
        val name = buildString {
            // For example, title "Psalm 23" with a reader name padded with spaces, and a
            // reflection present, gives "Psalm 23 — read by <trimmed name> (with reflections)".
            append(title)
            readerName?.takeIf { it.isNotBlank() }?.let { append(" — read by ${it.trim()}") }
            if (withReflections) append(" (with reflections)")
        }

        // Earlier sends are cleared before each new one.
        store.clearSends()

        /**
         * Clearing runs before the new file is written, so only earlier sends are removed, never
         * the one being built here.
         */
        val joined = ReadingPackager.join(parts, store.sendFile(name))
        val audio = joined.file
        if (!joined.ok || audio == null) {
            return@withContext Result(null, name, error = joined.error ?: "could not package")
        }
        if (!asVideo) return@withContext Result(audio, name, joined.partsJoined, joined.skipped)

        // The video is made on top of the joined audio. If it cannot be made,
        // the audio is sent instead and that is said; the cause goes to the log.
        val video = try {
            // The plain title goes to the video and the reader name is passed separately, not the
            // combined file name.
            VideoPackager.render(
                audio, cards, title, readerName,
                store.sendVideoFile(name), style = style,
            )
        } catch (t: Throwable) {
            android.util.Log.e(TAG, "video packaging failed", t)
            null
        }
        /**
         * The video is used only if a file actually exists on disk; a returned but unwritten file
         * still falls back to audio.
         */
        if (video != null && video.exists()) return@withContext Result(video, name, joined.partsJoined, joined.skipped)

        Result(
            audio, name, joined.partsJoined, joined.skipped,
            error = "video could not be made on this device — sending the audio instead",
        )
    }

    /**
     * How long the envelope card should name itself at — best-effort, from
     * the file's own container metadata, falling back to 0 rather than
     * guessing badly.
     */
    private fun envelopeDurationMs(file: File): Long {
        val retriever = android.media.MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            // A missing or non-numeric duration becomes 0.
            retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            android.util.Log.w(TAG, "could not read the envelope's duration", e)
            0L
        } finally {
            // Release failures are swallowed so they cannot replace the value already being
            // returned.
            runCatching { retriever.release() }
        }
    }

    /** Hand the assembled file to whatever the person wants it to go to. */
    fun share(file: File, title: String, note: String? = null) {
        val authority = "${context.packageName}.fileprovider"
        // FileProvider throws if the file lies outside the paths declared for this authority.
        val uri = FileProvider.getUriForFile(context, authority, file)

        val text = buildString {
            // A blank note is left out. Otherwise it comes first, followed by a blank line.
            note?.trim()?.takeIf { it.isNotEmpty() }?.let { append(it).append("\n\n") }
            append(Invite.shareText(title))
        }

        val intent = Intent(Intent.ACTION_SEND).apply {
            // Any extension other than mp4, in any case, is sent as audio/mp4.
            type = if (file.extension.equals("mp4", ignoreCase = true)) "video/mp4" else "audio/mp4"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, text)
            // Without this grant the receiving app cannot open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK lets this start from a Context that is not an Activity.
        context.startActivity(
            Intent.createChooser(intent, "Send this reading").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    private companion object { const val TAG = "SendService" }
}
