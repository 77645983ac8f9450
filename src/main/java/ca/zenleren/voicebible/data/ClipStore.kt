package ca.zenleren.voicebible.data

import android.media.MediaMetadataRetriever
import android.util.Log
import ca.zenleren.voicebible.data.db.ClipRow
import ca.zenleren.voicebible.data.db.ReflectionRow
import ca.zenleren.voicebible.data.db.VbDatabase
import ca.zenleren.voicebible.model.VerseRef
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Owns the clip files on disk and keeps the database's rows for them in agreement.
 *
 * Filesystem layout under `filesDir`:
 *
 * ```
 * clips/<stem>.m4a         one file per verse
 * clips/tmp/<uuid>.m4a     in-flight recordings; moved into place on commit
 * reflections/<stem>.m4a   reflections anchored after a verse
 * sends/                   files built for sending
 * ```
 *
 * The database is an index of what is on disk. A recording is written to `tmp/` and only
 * moved into its final slot by [commitClip], which also registers the row. [reconcile]
 * flags rows whose file is gone (kept, not deleted), adopts files that have no row, and
 * sweeps stale temp files.
 *
 * A recording under [MIN_USABLE_BYTES] is treated as too short to save.
 */
class ClipStore(private val filesDir: File, private val db: VbDatabase) {

    /**
     * mkdirs results are ignored. A directory that cannot be created shows up later as a null
     * listFiles or a failed write.
     */
    val clipsDir: File = File(filesDir, CLIPS).apply { mkdirs() }
    val reflectionsDir: File = File(filesDir, REFLECTIONS).apply { mkdirs() }
    /**
     * tmp lives inside clipsDir, so a rename into place stays within one directory tree.
     */
    private val tmpDir: File = File(clipsDir, TMP).apply { mkdirs() }

    /** Output directory for files built for sending. */
    val sendsDir: File = File(filesDir, SENDS).apply { mkdirs() }

    /** Absolute path for a brand-new temp recording. */
    fun newTempFile(): File = File(tmpDir, "${UUID.randomUUID()}.$EXT")

    /** The final path for [ref]'s clip. */
    fun clipFile(ref: VerseRef): File =
        File(clipsDir, "${ref.fileStem}.$EXT")

    /** Where reflection [ordinal] after [afterRef] lives. */
    fun reflectionFile(afterRef: VerseRef, ordinal: Int): File =
        File(reflectionsDir, "${afterRef.reflectionStem(ordinal)}.$EXT")

    /** Fixed path of the envelope file in [sendsDir]. */
    fun envelopeFile(): File = File(sendsDir, "envelope.$EXT")

    /**
     * A send file named after [title]: characters outside a safe set become spaces,
     * whitespace is collapsed and trimmed, and "Reading" is used when nothing is left.
     */
    fun sendFile(title: String): File {
        // Only letters, digits, space, period, comma, hyphen, em dash and apostrophe survive. For
        // example, "Psalm 23: The Lord" becomes "Psalm 23 The Lord", and "???" becomes "Reading".
        val base = title
            .replace(Regex("[^A-Za-z0-9 .,\\-—']"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .ifBlank { "Reading" }
        return File(sendsDir, "$base.$EXT")
    }

    /**
     * The video uses the same cleaned base name as the audio send file, differing only in
     * extension.
     */
    fun sendVideoFile(title: String): File =
        File(sendsDir, "${sendFile(title).nameWithoutExtension}.mp4")

    /** Deletes the files in [sendsDir], except the envelope. */
    fun clearSends() {
        // listFiles returns null when the directory cannot be read, and then nothing is deleted.
        // Subdirectories are never removed.
        sendsDir.listFiles()?.forEach { file ->
            if (file.isFile && file.name != "envelope.$EXT") file.delete()
        }
    }

    /**
     * Returns [storedPath] if it exists. Otherwise the part from `clips` or `reflections`
     * onward is re-rooted under the current [filesDir], since a stored absolute path can
     * go stale.
     */
    fun resolve(storedPath: String): File {
        val stored = File(storedPath)
        if (stored.exists()) return stored
        // The first match anywhere in the string is used, and `clips` is tried before
        // `reflections`. For example, a stale "/old/files/clips/x.m4a" becomes
        // "<filesDir>/clips/x.m4a". A path with neither segment comes back unchanged, even though
        // it does not exist.
        val at = storedPath.indexOf(CLIPS).takeIf { it >= 0 }
            ?: storedPath.indexOf(REFLECTIONS).takeIf { it >= 0 }
            ?: return stored
        return File(filesDir, storedPath.substring(at))
    }

    // ---- Commit: move the temp file into place and register it. ----

    /**
     * Moves [temp] to the verse's clip path, replacing any previous file, and writes the
     * row with the next take number. Returns null (and deletes [temp]) when the recording
     * is missing or too small, and null when the previous file cannot be removed.
     */
    suspend fun commitClip(
        ref: VerseRef,
        temp: File,
        durationMs: Long,
        wpmAtRecording: Int,
        speechStartMs: Long = 0,
        speechEndMs: Long = 0,
    ): ClipRow? = withContext(Dispatchers.IO) {
        // A missing file reports length 0, so the log shows 0 bytes in that case.
        if (!temp.exists() || temp.length() < MIN_USABLE_BYTES) {
            Log.w(TAG, "discarding unusable clip for $ref (${temp.length()} bytes)")
            temp.delete()
            return@withContext null
        }
        val target = clipFile(ref)

        // The old take is removed first because File.renameTo's handling of an existing target
        // depends on the platform. If removal fails, temp is left in tmp/ and is only swept by
        // reconcile once it is older than TMP_TTL_MS.
        if (target.exists() && !target.delete()) {
            Log.e(TAG, "could not clear previous take at ${target.name}")
            return@withContext null
        }
        if (!temp.renameTo(target)) {
            // Fall back to copying so a failed rename does not lose the recording.
            Log.e(TAG, "rename failed for $ref; copying instead")
            temp.copyTo(target, overwrite = true)
            temp.delete()
        }

        // takeNo is already the next take: 1 for the first, the stored take plus 1 after.
        val take = db.clips().takeNo(ref.canonical)
        val row = ClipRow(
            ref = ref.canonical,
            path = target.absolutePath,
            durationMs = durationMs,
            recordedAt = System.currentTimeMillis(),
            takeNo = take,
            wpmAtRecording = wpmAtRecording,
            speechStartMs = speechStartMs,
            speechEndMs = speechEndMs,
            missingSince = null,
        )
        db.clips().upsert(row)
        row
    }

    /**
     * Moves [temp] to the next free reflection slot after [afterRef] and inserts the row.
     * Returns null (and deletes [temp]) when shorter than [minMs] or too small to keep.
     */
    suspend fun commitReflection(
        afterRef: VerseRef,
        temp: File,
        durationMs: Long,
        minMs: Long,
    ): ReflectionRow? = withContext(Dispatchers.IO) {
        // The duration test runs first, so with minMs of 0 only the file checks can reject a
        // reflection.
        if (durationMs < minMs || !temp.exists() || temp.length() < MIN_USABLE_BYTES) {
            temp.delete()
            return@withContext null
        }
        // The ordinal comes from the database rather than the directory, so a file already sitting
        // in that slot with no row is overwritten.
        val ordinal = db.reflections().nextOrdinal(afterRef.canonical)
        val target = reflectionFile(afterRef, ordinal)
        // A stale file already in the slot is removed before the move.
        if (target.exists() && !target.delete()) {
            Log.e(TAG, "could not clear ${target.name} before writing a reflection")
            return@withContext null
        }
        if (!temp.renameTo(target)) {
            temp.copyTo(target, overwrite = true); temp.delete()
        }
        val row = ReflectionRow(
            0L,
            afterRef.canonical,
            ordinal,
            target.absolutePath,
            durationMs,
            null,
            emptyList(),
            System.currentTimeMillis(),
        )
        // The row is written with id 0, and the returned copy carries the id that insert produced.
        val id = db.reflections().insert(row)
        row.copy(id = id)
    }

    /**
     * Registers a clip for a file that is already in place (such as a split piece), so
     * there is no temp file to move. Returns null (and deletes nothing) when the file is
     * missing or too small.
     */
    suspend fun registerClip(
        ref: VerseRef,
        file: File,
        durationMs: Long,
        wpmAtRecording: Int,
    ): ClipRow? = withContext(Dispatchers.IO) {
        // Unlike the commit paths, a rejected file is not deleted here, because it is already in
        // its final place.
        if (!file.exists() || file.length() < MIN_USABLE_BYTES) {
            Log.w(TAG, "split produced nothing usable for $ref")
            return@withContext null
        }
        val take = db.clips().takeNo(ref.canonical)
        val row = ClipRow(
            ref = ref.canonical,
            path = file.absolutePath,
            durationMs = durationMs,
            recordedAt = System.currentTimeMillis(),
            takeNo = take,
            wpmAtRecording = wpmAtRecording,
        )
        db.clips().upsert(row)
        row
    }

    /** Registers a reflection file already in place at [ordinal] after [afterRef]. */
    suspend fun registerReflection(
        afterRef: VerseRef,
        ordinal: Int,
        file: File,
        durationMs: Long,
    ): ReflectionRow? = withContext(Dispatchers.IO) {
        if (!file.exists() || file.length() < MIN_USABLE_BYTES) return@withContext null
        val row = ReflectionRow(
            afterRef = afterRef.canonical,
            ordinal = ordinal,
            path = file.absolutePath,
            durationMs = durationMs,
            recordedAt = System.currentTimeMillis(),
        )
        val id = db.reflections().insert(row)
        row.copy(id = id)
    }

    /** Deletes an aborted take. Idempotent — discarding twice is not an error. */
    fun discard(temp: File) {
        if (temp.exists() && !temp.delete()) {
            Log.w(TAG, "could not delete ${temp.name}")
        }
    }

    // ---- Reconcile: make the DB and disk agree. ----

    /** What a reconcile pass found and did. */
    data class Reconciliation(
        /** Rows whose file is gone — flagged, kept. */
        val rowsMarkedMissing: List<String> = emptyList(),
        /** Flagged rows whose file is back. */
        val rowsRecovered: List<String> = emptyList(),
        /** Files with no row that were adopted into one. */
        val orphanFilesAdopted: List<String> = emptyList(),
        /** Files with no row that could not be adopted — left alone. */
        val orphanFilesLeft: List<String> = emptyList(),
        /** Stale `tmp/` files deleted. */
        val tempFilesDeleted: Int = 0,
        /** Reflection rows whose file is gone; kept, flagged. */
        val reflectionsMarkedMissing: List<String> = emptyList(),
        /** Reflection files with no row that could not be adopted — left alone. */
        val reflectionOrphansLeft: List<String> = emptyList(),
    ) {
        /**
         * rowsRecovered is not checked, so a pass that only cleared flags still counts as clean.
         */
        val isClean: Boolean get() = rowsMarkedMissing.isEmpty() &&
            orphanFilesAdopted.isEmpty() && orphanFilesLeft.isEmpty() &&
            tempFilesDeleted == 0 && reflectionsMarkedMissing.isEmpty()
            && reflectionOrphansLeft.isEmpty()

        override fun toString(): String =
            "missing=${rowsMarkedMissing.size}" +
                " recovered=${rowsRecovered.size}" +
                " adopted=${orphanFilesAdopted.size}" +
                " orphans=${orphanFilesLeft.size}" +
                " tmpDeleted=$tempFilesDeleted" +
                " reflMissing=${reflectionsMarkedMissing.size}" +
                " reflOrphans=${reflectionOrphansLeft.size}"
    }

    /**
     * Brings rows and files into agreement. Idempotent; safe to call often.
     *
     * It never deletes a row: a missing file is flagged, and a flagged row whose file is
     * back is cleared. Files with no row are adopted where their name maps to a free slot,
     * and left alone otherwise. The only files deleted are those in `tmp/` older than
     * [TMP_TTL_MS].
     */
    suspend fun reconcile(now: Long = System.currentTimeMillis()): Reconciliation =
        withContext(Dispatchers.IO) {
            val marked = mutableListOf<String>()
            val recovered = mutableListOf<String>()
            val adopted = mutableListOf<String>()
            val orphans = mutableListOf<String>()
            var tmpDeleted = 0
            val knownPaths = HashSet<String>()

            for (row in db.clips().all()) {
                val file = resolve(row.path)
                when {
                    file.exists() && file.length() >= MIN_USABLE_BYTES -> {
                        // Only file names are collected, so the adoption pass below matches files
                        // to rows by name, not by full path. A too-small file is not added, so it
                        // is later seen as having no row.
                        knownPaths += file.name
                        if (row.missingSince != null) {
                            db.clips().markPresent(row.ref); recovered += row.ref
                        }
                        // Heal a row whose recorded path has stopped matching where the
                        // file is, so it never has to be resolved again.
                        if (file.absolutePath != row.path) {
                            // upsert replaces the row for this ref, so the same take number and
                            // timestamps are kept with the new path, and the flag cleared above
                            // stays cleared.
                            db.clips().upsert(row.copy(path = file.absolutePath, missingSince = null))
                        }
                    }
                    // A row whose file exists but is under MIN_USABLE_BYTES also lands here. Rows
                    // that are already flagged keep their original missingSince, so repeated
                    // passes do not move the timestamp.
                    row.missingSince == null -> {
                        db.clips().markMissing(row.ref, now); marked += row.ref
                    }
                }
            }

            // Adopt clip files that have no row, as long as their verse has none either.
            clipsDir.listFiles { f -> f.isFile && f.name.endsWith(".$EXT") }?.forEach { file ->
                if (file.name in knownPaths) return@forEach
                val ref = refFromFileName(file.name)
                // This lookup runs after the row pass. A verse whose row is flagged missing still
                // has a row, so its file is listed as an orphan rather than adopted.
                if (ref == null || db.clips().byRef(ref.canonical) != null) {
                    orphans += file.name
                } else {
                    db.clips().upsert(
                        ClipRow(
                            ref = ref.canonical,
                            path = file.absolutePath,
                            durationMs = readDurationMs(file),
                            recordedAt = file.lastModified(),
                            takeNo = 1,
                            wpmAtRecording = 0,
                        ),
                    )
                    adopted += ref.canonical
                }
            }

            // Delete stale temp recordings.
            tmpDir.listFiles()?.forEach { f ->
                if (now - f.lastModified() > TMP_TTL_MS && f.delete()) tmpDeleted++
            }

            // Reflections: flag the missing, heal paths, adopt orphans.
            val reflMarked = mutableListOf<String>()
            val reflOrphans = mutableListOf<String>()
            val knownReflPaths = HashSet<String>()
            for (row in db.reflections().all()) {
                val file = resolve(row.path)
                when {
                    file.exists() && file.length() >= MIN_USABLE_BYTES -> {
                        knownReflPaths += file.name
                        // Clear the flag and heal the path in one update.
                        if (row.missingSince != null || file.absolutePath != row.path) {
                            db.reflections().markPresent(row.id, file.absolutePath)
                        }
                    }
                    row.missingSince == null -> {
                        // Reflection rows are flagged by id, since one verse can anchor several
                        // reflections, and are reported by slug. Clip rows are keyed by ref.
                        db.reflections().markMissing(row.id, now); reflMarked += row.slug
                    }
                }
            }
            reflectionsDir.listFiles { f -> f.isFile && f.name.endsWith(".$EXT") }
                ?.forEach { file ->
                    if (file.name in knownReflPaths) return@forEach
                    val anchored = reflectionFromFileName(file.name)
                    if (anchored == null ||
                        db.reflections().byAnchor(
                            anchored.first.canonical, anchored.second,
                        ) != null
                    ) {
                        reflOrphans += file.name
                    } else {
                        // Adopted reflections get duration 0 and the file's modification time as
                        // their creation time, and they are not added to any list in the result.
                        db.reflections().insert(
                            ReflectionRow(
                                afterRef = anchored.first.canonical,
                                ordinal = anchored.second,
                                path = file.absolutePath,
                                durationMs = 0,
                                recordedAt = file.lastModified(),
                            ),
                        )
                    }
                }

            Reconciliation(
                rowsMarkedMissing = marked,
                rowsRecovered = recovered,
                orphanFilesAdopted = adopted,
                orphanFilesLeft = orphans,
                tempFilesDeleted = tmpDeleted,
                reflectionsMarkedMissing = reflMarked,
                reflectionOrphansLeft = reflOrphans,
            ).also { Log.i(TAG, "reconcile: $it") }
        }

    /** Maps a clip file name back to its verse. */
    fun refFromFileName(name: String): VerseRef? =
        VerseRef.fromFileStem(name.removeSuffix(".$EXT"))

    /** Maps a reflection file name back to its anchor verse and ordinal. */
    fun reflectionFromFileName(name: String): Pair<VerseRef, Int>? =
        VerseRef.reflectionFromStem(name.removeSuffix(".$EXT"))

    /**
     * Reads the duration from the file's metadata. A bad read yields 0 rather than failing
     * an adoption pass.
     */
    private fun readDurationMs(file: File): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            // The duration is read as a string of milliseconds. A null or non-numeric value gives
            // 0.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            Log.w(TAG, "could not read duration of ${file.name}", e)
            0L
        } finally {
            // release is wrapped so that a failure there cannot replace the returned duration with
            // an exception.
            runCatching { retriever.release() }
        }
    }

    /** Total bytes of clip and reflection files. */
    suspend fun bytesUsed(): Long = withContext(Dispatchers.IO) {
        // walkTopDown also visits clips/tmp, so in-flight recordings count toward the total.
        fun dir(d: File) = d.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        dir(clipsDir) + dir(reflectionsDir)
    }

    companion object {
        private const val TAG = "ClipStore"
        private const val CLIPS = "clips"
        private const val REFLECTIONS = "reflections"
        private const val SENDS = "sends"
        private const val TMP = "tmp"
        private const val EXT = "m4a"

        /** Files smaller than this are treated as aborted takes. */
        private const val MIN_USABLE_BYTES = 1024L

        /** Past this, a file in tmp/ is crash leftover, not a live recording. */
        private const val TMP_TTL_MS = 60 * 60 * 1000L
    }
}
