/*
 * Builds one zip archive of every playable verse clip and reflection, so the recordings can be
 * played without the app. `export` reads the rows from the database and orders the clips by canon
 * position. It then writes entries in a fixed sequence: announcement pieces, joined intros,
 * optional joined whole chapters, the raw clips, the reflections, and finally `manifest.csv` and
 * `README.txt`. `chaptersOf` regroups clips into `ChapterWork` values, and `introEntries` and
 * `chapterParts` turn those into part lists. `joinInto` hands those part lists to
 * `ReadingPackager.join`, which writes into a scratch folder whose files are deleted once they are
 * copied. The manifest rows are collected in memory while entries are written, which is why the
 * manifest entry comes last.
 */
package ca.zenleren.voicebible.data.send

import android.util.Log
import ca.zenleren.voicebible.audio.ReadingPackager
import ca.zenleren.voicebible.data.AnnouncementStore
import ca.zenleren.voicebible.data.ClipStore
import ca.zenleren.voicebible.data.db.ClipRow
import ca.zenleren.voicebible.data.db.ReflectionRow
import ca.zenleren.voicebible.data.db.VbDatabase
import ca.zenleren.voicebible.data.text.Canon
import ca.zenleren.voicebible.model.Announcements
import ca.zenleren.voicebible.model.VerseRef
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Packs every recording into one .zip of plain .m4a files, with a manifest
 * and a README, so it can be listened to without this app.
 */
class ArchiveExporter(
    private val store: ClipStore,
    private val db: VbDatabase,
    private val announcements: AnnouncementStore? = null,
) {

    /**
     * Outcome of an export. On failure, or when nothing is recorded, `file` is null and `error`
     * holds the message. `bytes` adds up the lengths of the source files copied in, not the
     * compressed size of the zip.
     */
    data class Result(
        val file: File?,
        val clips: Int,
        val reflections: Int,
        val bytes: Long,
        val error: String? = null,
        val announcements: Int = 0,
        val intros: Int = 0,
        val chapterBooks: Int = 0,
    )

    /** Scratch for joined chapter and intro files, inside [ClipStore.sendsDir]. */
    private val scratchDir get() = File(store.sendsDir, "joining")

    /**
     * Runs on `Dispatchers.IO`. With a null `canon`, no intros or joined chapters are produced,
     * and every clip gets sort key 0. Because `sortedBy` is stable, clips then keep the order
     * returned by the database.
     */
    suspend fun export(
        canon: Canon?,
        readerName: String?,
        announceChapters: Boolean = true,
        chapterBooks: Boolean = false,
        onProgress: (String) -> Unit = {},
    ): Result = withContext(Dispatchers.IO) {
        // Cancellation is caught separately from other exceptions so it can be rethrown after
        // cleanup, while any other failure becomes an error `Result`.
        try {
            // Reference order, not insertion order. Rows whose reference
            // does not parse sort as zero.
            val clips = db.clips().all()
                .filter { it.isPlayable }
                .sortedBy { VerseRef.parseOrNull(it.ref)?.let { ref -> canon?.order(ref) } ?: 0L }
            // Reflections are not reordered here; chapter files place them through `afterVerse`,
            // and the loose copies keep database order.
            val reflections = db.reflections().all().filter { it.isPlayable }
            // An empty library returns early, before the sends folder is cleared, so an earlier
            // export survives.
            if (clips.isEmpty() && reflections.isEmpty()) {
                return@withContext Result(null, 0, 0, 0L, "nothing recorded yet")
            }

            // Any earlier export is swept first, and so is the scratch area
            // left by an export that never finished.
            store.clearSends()
            // Day-resolution stamp in the device's time zone, used in the file name, README and
            // manifest rows for joined files.
            val stamp = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            // Each backslash, slash, colon, star, question mark, double quote, angle bracket or
            // pipe becomes a space. For example, a reader name "A/B" yields "Voice Bible — A B —
            // <stamp>.zip". The dashes are kept.
            val fileName = buildString {
                append("Voice Bible")
                if (!readerName.isNullOrBlank()) append(" — ${readerName.trim()}")
                append(" — $stamp.zip")
            }.replace(Regex("[\\\\/:*?\"<>|]"), " ")
            val outFile = File(store.sendsDir, fileName)
            // Removes any file of the same name still present, so the zip stream starts on a fresh
            // file.
            outFile.takeIf { it.exists() }?.delete()

            // Sum of uncompressed source lengths across every entry copied into the zip, reported
            // in `Result.bytes`.
            var bytes = 0L
            var sentIntros = 0
            var sentAnnouncements = 0
            var sentChapters = 0
            // Reset so leftovers from an earlier run cannot be mistaken for this run's joined
            // files.
            scratchDir.deleteRecursively()
            scratchDir.mkdirs()

            // Empty when `canon` is null, which in turn leaves intros and chapter files empty.
            val works = chaptersOf(canon, clips)
            // Keyed by the reflection's `afterRef` string; `chapterParts` looks it up with the
            // clip's `ref`, so the two strings must match exactly.
            val afterVerse =
                reflections.groupBy { it.afterRef }

            // Closing the stream in `use` writes the zip's central directory, so the archive is
            // complete only after this block ends.
            ZipOutputStream(outFile.outputStream().buffered()).use { zip ->
                val manifest = StringBuilder("kind,reference,file,seconds,recorded\n")

                // The spoken announcement pieces, so bringing this archive
                // back into the app restores them too.
                announcements?.let { a ->
                    a.dir.listFiles { f -> f.isFile && a.slugOf(f.name) != null }
                        ?.sortedBy { it.name }
                        ?.forEach { file ->
                            zip.putNextEntry(ZipEntry("announcements/${file.name}"))
                            // The copy streams into the open entry without closing the zip, which
                            // `copyTo` does not do.
                            file.inputStream().use { it.copyTo(zip) }
                            zip.closeEntry()
                            bytes += file.length()
                            sentAnnouncements++
                        }
                }

                // One intro per chapter when chapters are announced,
                // otherwise one per book.
                for ((name, parts) in introEntries(canon, works, announceChapters)) {
                    // A join that fails or has no parts skips this intro entirely, with no entry
                    // and no manifest row.
                    val file = joinInto(parts, File(scratchDir, name)) ?: continue
                    zip.putNextEntry(ZipEntry("intros/$name"))
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                    bytes += file.length()
                    // Intro rows use the entry name without ".m4a" as the reference, an empty
                    // seconds column, and the export stamp as the date.
                    manifest.append("intro,\"${name.removeSuffix(".m4a")}\",")
                        .append("intros/$name,,$stamp\n")
                    sentIntros++
                    file.delete()
                }

                // Each chapter is joined, written and deleted in turn, so
                // only one joined chapter sits in scratch at a time.
                if (chapterBooks && canon != null) {
                    // Numbering comes from `works`, so the progress count includes chapters later
                    // skipped for having no parts.
                    works.forEachIndexed { i, work ->
                        currentCoroutineContext().ensureActive()
                        // Shows text such as "joining Psalms 23 (3 of 40)…".
                        onProgress(
                            "joining ${work.book.name} ${work.chapter} (${i + 1} of ${works.size})…"
                        )
                        val name = "${work.stem}.m4a"
                        val parts = chapterParts(work, afterVerse, announceChapters)
                        // Empty only when none of the chapter's clip files exist and there are no
                        // announcement pieces for it.
                        if (parts.isEmpty()) return@forEachIndexed
                        val file = joinInto(parts, File(scratchDir, name)) ?: return@forEachIndexed
                        zip.putNextEntry(ZipEntry("chapters/$name"))
                        file.inputStream().use { it.copyTo(zip) }
                        zip.closeEntry()
                        bytes += file.length()
                        manifest.append("chapter,\"${work.book.name} ${work.chapter}\",")
                            .append("chapters/$name,,$stamp\n")
                        sentChapters++
                        file.delete()
                    }
                }

                // Raw clips are copied whether or not chapter files were made, so the archive
                // always holds the per-verse copies.
                onProgress("writing the verses…")
                for (c in clips) {
                    // Rows whose file is gone are skipped silently. `Result` and README counts
                    // still come from the row lists, not from entries written.
                    val src = store.resolve(c.path)
                    if (!src.exists()) continue
                    // The entry takes the file's own name. `ZipOutputStream` rejects a repeated
                    // entry name with a `ZipException`, which the generic catch turns into an
                    // error `Result`.
                    zip.putNextEntry(ZipEntry("clips/${src.name}"))
                    src.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                    bytes += src.length()
                    // Seconds use one decimal in US format; a `durationMs` of 12340 gives "12.3".
                    // The date column is the clip's own recording day.
                    manifest.append("verse,\"${c.ref}\",clips/${src.name},")
                        .append("${"%.1f".format(Locale.US, c.durationMs / 1000.0)},")
                        .append("${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(c.recordedAt))}\n")
                }
                // Same copying as for clips; the manifest reference column holds the reflection's
                // slug instead of a verse reference.
                for (r in reflections) {
                    val src = store.resolve(r.path)
                    if (!src.exists()) continue
                    zip.putNextEntry(ZipEntry("reflections/${src.name}"))
                    src.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                    bytes += src.length()
                    manifest.append("reflection,\"${r.slug}\",reflections/${src.name},")
                        .append("${"%.1f".format(Locale.US, r.durationMs / 1000.0)},")
                        .append("${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(r.recordedAt))}\n")
                }

                // Written last because its rows are appended while every other entry is copied.
                zip.putNextEntry(ZipEntry("manifest.csv"))
                // Kotlin's `toByteArray` encodes as UTF-8 by default, so quoted references keep
                // non-ASCII characters.
                zip.write(manifest.toString().toByteArray())
                zip.closeEntry()

                // The README counts come from rows and from sent intros and chapters, and they
                // decide which sections appear.
                zip.putNextEntry(ZipEntry("README.txt"))
                zip.write(
                    readme(
                        readerName, clips.size, reflections.size, stamp,
                        sentIntros, announceChapters, sentChapters,
                    ).toByteArray()
                )
                zip.closeEntry()
            }

            // The joined files now live only inside the zip.
            scratchDir.deleteRecursively()

            // `clips` and `reflections` here are row counts, not entries actually written.
            Result(outFile, clips.size, reflections.size, bytes, announcements = sentAnnouncements, intros = sentIntros, chapterBooks = sentChapters)
        } catch (e: CancellationException) {
            // Sweep the joined files and the partial zip before the
            // cancellation goes on.
            runCatching { scratchDir.deleteRecursively() }
            // `clearSends` also removes the partly written zip from the sends folder.
            runCatching { store.clearSends() }
            // Rethrown so the calling coroutine still sees the cancellation instead of a normal
            // `Result`.
            throw e
        } catch (e: Exception) {
            // Any other failure is logged and reported through `Result.error` rather than thrown,
            // with "export failed" when the exception has no message.
            Log.e(TAG, "export failed", e)
            runCatching { scratchDir.deleteRecursively() }
            Result(null, 0, 0, 0L, e.message ?: "export failed")
        }
    }

    /** The library regrouped as chapters, in Bible order. */
    private fun chaptersOf(canon: Canon?, clips: List<ClipRow>): List<ChapterWork> {
        // Without a canon there is no book lookup, so no chapters can be formed.
        if (canon == null) return emptyList()
        return clips
            .mapNotNull { c -> VerseRef.parseOrNull(c.ref)?.let { it to c } }
            .groupBy { (r, _) -> r.book to r.chapter }
            .mapNotNull { (key, rows) ->
                val book = canon.book(key.first) ?: return@mapNotNull null
                // A book key the canon does not know drops that whole chapter. Verses within a
                // chapter are sorted by verse number, not by row order.
                ChapterWork(book, key.second, rows.sortedBy { it.first.verse }.map { it.second })
            }
            .sortedWith(compareBy({ it.book.index }, { it.chapter }))
    }

    /**
     * One chapter's clips, already in verse order, ready to be joined or announced.
     */
    private data class ChapterWork(
        val book: Canon.Book,
        val chapter: Int,
        val clips: List<ClipRow>,
    ) {
        /** The zip entry name, less its extension and location. */
        val stem: String get() = "${book.key}_%03d".format(chapter)
    }

    /**
     * The voice announcing what is coming, as (entry name, recordings): one
     * per chapter when [announceChapters], otherwise one per book.
     */
    private fun introEntries(
        canon: Canon?,
        chapters: List<ChapterWork>,
        announceChapters: Boolean,
    ): List<Pair<String, List<ReadingPackager.Part>>> {
        // This local `store` shadows the `ClipStore` field; inside this method it means the
        // announcement store.
        val store = announcements ?: return emptyList()
        if (canon == null) return emptyList()
        // Chapter mode asks for each chapter's slugs and names the file by the chapter stem. Book
        // mode asks `Announcements.intro` without the chapter part and names the file by book key.
        // Entries with no recorded pieces are dropped.
        return if (announceChapters) {
            chapters.mapNotNull { w ->
                store.parts(store.slugsForChapter(w.book, w.chapter))
                    .takeIf { it.isNotEmpty() }?.let { "${w.stem}.m4a" to it }
            }
        } else {
            // `chapters` is already in book order, so keeping the first of each key yields one
            // intro per book in Bible order.
            chapters.map { it.book }.distinctBy { it.key }.mapNotNull { book ->
                store.parts(Announcements.intro(book.key, book.chapterCount, 1, withChapter = false))
                    .takeIf { it.isNotEmpty() }?.let { "${book.key}.m4a" to it }
            }
        }
    }

    /**
     * Join the voice to the verses it introduces and to that chapter's
     * thoughts, in the order a listener would have met them.
     */
    private fun chapterParts(
        work: ChapterWork,
        afterVerse: Map<String, List<ReflectionRow>>,
        announceChapters: Boolean,
    ): List<ReadingPackager.Part> = buildList {
        // Announcement pieces come first so the chapter file opens with the spoken heading, whose
        // wording depends on `announceChapters`.
        announcements?.let { a ->
            addAll(a.parts(a.slugsForChapter(work.book, work.chapter, announceChapters)))
        }
        // Each verse is followed by its reflections in `ordinal` order, so a reflection plays
        // right after the verse it follows.
        for (v in work.clips) {
            val src = store.resolve(v.path).takeIf { it.exists() } ?: continue
            add(ReadingPackager.Part(src, v.ref))
            afterVerse[v.ref].orEmpty().sortedBy { it.ordinal }.forEach { r ->
                val f = store.resolve(r.path).takeIf { it.exists() } ?: return@forEach
                add(ReadingPackager.Part(f, r.slug))
            }
        }
    }

    /** Join [parts] into [dest], or null if that fails. */
    private fun joinInto(parts: List<ReadingPackager.Part>, dest: File): File? {
        // `ReadingPackager.join` is never called with nothing to join.
        if (parts.isEmpty()) return null
        val result = ReadingPackager.join(parts, dest)
        // A success flag with no file is treated as a failure, so callers only ever get a real
        // file or null.
        if (!result.ok || result.file == null) {
            Log.w(TAG, "could not join ${dest.name}: ${result.error}")
            // A failed join can leave a partial file behind, and the staging
            // directory survives until the zip is written.
            runCatching { dest.delete() }
            return null
        }
        return result.file
    }

    /**
     * Plain-text guide to the archive. The chapters and intros sections appear only when at least
     * one such file was written. The intros wording follows `announceChapters`, matching the names
     * `introEntries` produced.
     */
    private fun readme(
        readerName: String?,
        clips: Int,
        reflections: Int,
        stamp: String,
        intros: Int,
        announceChapters: Boolean,
        chapterBooks: Int,
    ) = buildString {
        appendLine("VOICE BIBLE — an audio Bible read aloud")
        appendLine()
        if (!readerName.isNullOrBlank()) appendLine("Read by ${readerName.trim()}.")
        appendLine("Exported $stamp.")
        appendLine()
        appendLine("WHAT THIS IS")
        appendLine()
        appendLine("Someone read the Bible aloud, a verse at a time, and kept every verse")
        appendLine("as its own recording. This folder is all of it.")
        appendLine()
        // Skipped when chapter files were not requested or none could be joined.
        if (chapterBooks > 0) {
            appendLine("  chapters/     $chapterBooks whole chapters, one file each — the")
            appendLine("                easy way to listen. Psalms_023.m4a is the voice")
            appendLine("                announcing Psalms 23 and then reading it straight")
            appendLine("                through, with any thoughts recorded after a verse")
            appendLine("                in their place. Numbers are padded to three")
            appendLine("                digits so a music player's A-Z is also Bible")
            appendLine("                order. Copy this folder to a phone or a car and")
            appendLine("                it works with no app at all.")
            appendLine()
            appendLine("                This audio is also in clips/ below, cut up. The")
            appendLine("                archive keeps both on purpose: chapters/ is for")
            appendLine("                listening, clips/ is the copy that survives.")
            appendLine()
        }
        appendLine("  clips/        $clips verses, one file each.")
        appendLine("                The name is the reference: Psalms_23_5.m4a is")
        appendLine("                Psalms chapter 23, verse 5.")
        appendLine()
        appendLine("  reflections/  $reflections spoken thoughts.")
        appendLine("                Psalms_23_5_R1.m4a is the first reflection recorded")
        appendLine("                after Psalms 23:5, and belongs after that verse.")
        appendLine()
        // The announcements section is shown only alongside intros, even though announcement
        // pieces are copied whenever an announcement store exists.
        if (intros > 0) {
            appendLine("  intros/       $intros spoken announcements.")
            if (announceChapters) {
                appendLine("                Psalms_023.m4a is the voice saying \"Psalms,")
                appendLine("                chapter twenty-three\". Play it before that")
                appendLine("                chapter's verses. Chapter numbers are padded")
                appendLine("                to three digits so they sort in order.")
            } else {
                appendLine("                Psalms.m4a is the voice saying \"Psalms\".")
                appendLine("                Play it before that book's verses.")
            }
            appendLine()
            appendLine("  announcements/ The pieces those were built from — every book")
            appendLine("                name, the words \"chapter\" and \"verse\", and the")
            appendLine("                numbers. Keep them: bringing this archive back")
            appendLine("                into the app restores them too, and they are")
            appendLine("                many minutes of recording to say again.")
            appendLine()
        }
        appendLine("  manifest.csv  Every file with its reference, length and date.")
        appendLine()
        appendLine("HOW TO LISTEN")
        appendLine()
        appendLine("The .m4a files are ordinary audio. Any music player, phone or computer")
        appendLine("will open them. Sorted by name, a chapter plays in order.")
        appendLine()
        appendLine("You do not need the app that made this, and you never will.")
        appendLine("That is the point of exporting it this way.")
        appendLine()
        appendLine("Scripture is the King James Version (1611/1769), which is public domain.")
        appendLine("The voice is not. It belongs to whoever recorded it, and to you.")
    }

    /**
     * Log tag for the failure and join warnings above.
     */
    private companion object {
        const val TAG = "ArchiveExporter"
    }
}
