package ca.zenleren.voicebible.data

import android.media.MediaMetadataRetriever
import android.util.Log
import ca.zenleren.voicebible.audio.ReadingPackager
import ca.zenleren.voicebible.data.text.Canon
import ca.zenleren.voicebible.model.Announcements
import ca.zenleren.voicebible.model.VerseRef
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The saved announcements — short spoken takes that say where a reading is, and that can be
 * joined in front of a reading as its header.
 *
 * A flat folder: [has] is one existence check, no index to corrupt. The one invariant kept is
 * that a take lands whole — [file] is only ever produced by [commit], a rename from a temp file,
 * so a half-written or stopped take is never in [recorded].
 *
 * Also the place that turns a read-reference into the slugs to play for it, and into the parts a
 * header joins with: [slugsFor] for a verse range, [slugsForChapter] for a chapter.
 */
class AnnouncementStore(filesDir: File) {

    /**
     * Created up front so every listing below sees a real folder; if listing still fails, each
     * caller treats it as empty.
     */
    val dir = File(filesDir, DIR).apply { mkdirs() }

    /** Measured lengths of takes, by slug; read and dropped from several threads. */
    private val durations = ConcurrentHashMap<String, Long>()

    /** The final take for [slug] — present means it is announced. Never a temp file. */
    fun file(slug: String): File = File(dir, "$PREFIX$slug.$EXT")

    /** A take finishes writing here, then is [commit]ted. Its own extension, so a take that stopped
     *  mid-way is never mistaken for a finished one. */
    fun tempFile(slug: String): File = File(dir, "$PREFIX$slug.$TMP_EXT")

    /**
     * Promote a finished take into place. The check is on length, not existence: an empty file from
     * a failed take would otherwise read as "already recorded".
     */
    fun commit(slug: String): Boolean {
        val tmp = tempFile(slug)
        // A temp that is missing or under MIN_BYTES is thrown away, so a stopped take never
        // replaces a good one.
        if (!tmp.exists() || tmp.length() < MIN_BYTES) {
            tmp.delete()
            return false
        }
        val target = file(slug)
        // A previous version of this take exists and cannot be deleted — say so rather than leave
        // [renameTo] to fail silently.
        if (target.exists() && !target.delete()) {
            Log.w(TAG, "could not clear the previous take of $slug")
            tmp.delete()
            return false
        }
        // A failed copy is swallowed and the temp is deleted either way. The result comes from the
        // check on disk below, not from which path ran.
        if (!tmp.renameTo(target)) {
            // The rename failed; fall back to a copy.
            runCatching { tmp.copyTo(target, overwrite = true) }
            tmp.delete()
        }
        // The take just changed, so any cached length is stale.
        durations.remove(slug)
        // Success means a final file of at least MIN_BYTES now exists, by the same rule [has]
        // uses.
        return target.exists() && target.length() >= MIN_BYTES
    }

    /** Clear temps a killed recorder left behind. */
    fun sweepTemps() {
        // Only the temp extension is matched, so finished takes are never touched.
        dir.listFiles { f -> f.isFile && f.name.endsWith(".$TMP_EXT") }?.forEach { it.delete() }
    }

    /** The slug a final take's file name stands for — the inverse of [file]. Null for anything
     *  else in the folder, never a guess. */
    fun slugOf(name: String): String? =
        name.takeIf { it.startsWith(PREFIX) && it.endsWith(".$EXT", ignoreCase = true) }
            ?.removePrefix(PREFIX)?.removeSuffix(".$EXT")?.takeIf { it.isNotEmpty() }

    /**
     * Uses the same MIN_BYTES floor as [commit], so an undersized final file counts as not
     * announced.
     */
    fun has(slug: String): Boolean = file(slug).let { it.exists() && it.length() >= MIN_BYTES }

    /** Every slug with a finished take. */
    fun recorded(): Set<String> =
        dir.listFiles { f -> f.isFile && f.length() >= MIN_BYTES }
            ?.mapNotNull { slugOf(it.name) }?.toSet().orEmpty()

    /** Drop one take and its cached length. */
    fun delete(slug: String) {
        file(slug).delete()
        durations.remove(slug)
    }

    /** Drop the cached length of [slug], returning it if there was one. */
    fun forget(slug: String): Long? = durations.remove(slug)

    /**
     * The parts for [slugs], in the order they are played, or empty if any is missing. All or
     * nothing, so a header is never played with a gap in it.
     */
    fun parts(slugs: List<String>): List<ReadingPackager.Part> {
        // An empty list also yields no parts, so there is no empty header. Each part is labelled
        // "say <slug>".
        if (slugs.isEmpty() || slugs.any { !has(it) }) return emptyList()
        return slugs.map { ReadingPackager.Part(file(it), "say $it") }
    }

    /**
     * The parts a read-reference starts with, or empty if the store cannot say it — so a caller
     * falls back to no header at all, never a broken one.
     */
    fun partsFor(canon: Canon?, refs: List<VerseRef>, withChapter: Boolean = true): List<ReadingPackager.Part> =
        parts(slugsFor(canon, refs, withChapter))

    /**
     * The announcement slugs a read-reference starts with, in order — notation only, no folder.
     * Verse numbers are passed only when the refs stay within one chapter and do not span the
     * whole of it. No slugs at all when there are no refs or the canon does not know the book.
     */
    fun slugsFor(canon: Canon?, refs: List<VerseRef>, withChapter: Boolean = true): List<String> {
        // Only the first and last refs matter; the book comes from the first, and refs in between
        // are ignored.
        val first = refs.firstOrNull() ?: return emptyList()
        val last = refs.last()
        val book = canon?.book(first.book) ?: return emptyList()
        val oneChapter = first.book == last.book && first.chapter == last.chapter
        // With 31 verses in the chapter, refs 1..31 give the chapter alone, refs 3..16 give verses
        // 3 to 16, and refs across chapters give no verses, only the first chapter.
        val wholeChapter = oneChapter && first.verse == 1 && last.verse == book.verseCount(first.chapter)
        return Announcements.intro(
            bookKey = book.key,
            bookChapters = book.chapterCount,
            chapter = first.chapter,
            verseFrom = if (oneChapter && !wholeChapter) first.verse else null,
            verseTo = if (oneChapter && !wholeChapter) last.verse else null,
            withChapter = withChapter,
        )
    }

    /** The announcement slugs for a chapter of [book], in order — never the verses. */
    fun slugsForChapter(book: Canon.Book, chapter: Int, withChapter: Boolean = true): List<String> =
        Announcements.intro(
            bookKey = book.key,
            bookChapters = book.chapterCount,
            chapter = chapter,
            withChapter = withChapter,
        )

    /**
     * The total playing time of [slugs], measured from the takes themselves on a background
     * thread. Each length is cached by slug once read.
     */
    suspend fun durationMs(slugs: List<String>): Long = withContext(Dispatchers.IO) {
        // A missing or unreadable take adds 0, and that 0 stays cached until [commit], [delete] or
        // [forget] drops it.
        slugs.sumOf { slug ->
            durations.getOrPut(slug) { readDurationMs(file(slug)) }
        }
    }

    /** One take's length, 0 if it cannot be read. */
    private fun readDurationMs(file: File): Long {
        if (!file.exists()) return 0L
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(file.absolutePath)
            // The duration comes back as a string of milliseconds. A missing or non-numeric value
            // reads as 0.
            r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            Log.w(TAG, "could not read the length of ${file.name}", e)
            0L
        } finally {
            // Wrapped so that a failing release cannot replace the length already read.
            runCatching { r.release() }
        }
    }

    /** Total disk used by the files in this folder. */
    fun bytesUsed(): Long = dir.listFiles()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L

    companion object {
        const val DIR = "announcements"
        const val PREFIX = "say_"
        private const val EXT = "m4a"
        /**
         * Differs from EXT, so [slugOf] returns null for temps and [recorded] never lists them,
         * even when they are large.
         */
        private const val TMP_EXT = "saying"
        /** Anything below this is a take that stopped before it was written through. */
        private const val MIN_BYTES = 1024L
        private const val TAG = "AnnouncementStore"
    }
}
