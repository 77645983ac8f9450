package ca.zenleren.voicebible.data

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import ca.zenleren.voicebible.model.VerseRef
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies voice recordings from outside the app back into the app's folders.
 *
 * It builds a [Result] from three different origins:
 *
 *  - [importZip] — a single zip archive
 *  - [importTree] — a folder the app was given permission to read
 *  - [scanDevice] — any match in the whole of shared storage
 *
 * A recording lands under its own file name in the folder that name points at.
 */
class RecordingImporter(
    private val context: Context,
    private val store: ClipStore,
    /**
     * The store announcements are imported into. When null, no file is
     * treated as an announcement.
     */
    private val announcements: AnnouncementStore? = null
) {
    data class Result(
        val clips: Int = 0,
        val reflections: Int = 0,
        val announcements: Int = 0,
        val alreadyHere: Int = 0,
        val ignored: Int = 0,
        /**
         * Non-null when the import did not happen at all — the source could not
         * be opened, or read — as opposed to one that found nothing because
         * there was nothing to find.
         */
        val error: String? = null
    ) {
        /**
         * Files already present and ignored files are not part of this total.
         */
        val found: Int get() = clips + reflections + announcements
    }

    suspend fun importZip(uri: Uri): Result = withContext(Dispatchers.IO) {
        val input = context.contentResolver.openInputStream(uri)
            ?: return@withContext Result(error = "could not open that file")
        input.use { importZipStream(it) }
    }

    /**
     * A whole folder in one go, subfolders included.
     * DocumentFile walks SAF trees, which raw File access cannot.
     */
    suspend fun importTree(uri: Uri): Result = withContext(Dispatchers.IO) {
        // Any failure during the walk drops the counts gathered so far and returns only the error.
        // Files already placed stay where they are.
        try {
            val root = DocumentFile.fromTreeUri(context, uri)
                ?: return@withContext Result(error = "could not open that folder")
            var count = Result()
            fun walk(dir: DocumentFile) {
                for (child in dir.listFiles()) {
                    val name = child.name ?: continue
                    if (child.isDirectory) {
                        walk(child)
                    } else if (name.endsWith(".zip", ignoreCase = true)) {
                        // Zips inside the folder are opened and imported as well.
                        context.contentResolver.openInputStream(child.uri)?.use {
                            // A broken inner zip reports its own error in the returned Result
                            // without stopping the walk. A zip that cannot be opened is skipped
                            // and not counted.
                            count += importZipStream(it)
                        }
                    } else {
                        count += place(name) { out ->
                            context.contentResolver.openInputStream(child.uri)?.use { it.copyTo(out) } ?: 0
                        }
                    }
                }
            }
            walk(root)
            count
        } catch (e: Exception) {
            Log.e(TAG, "folder import failed", e)
            Result(error = "could not read that folder")
        }
    }

    private fun importZipStream(raw: InputStream): Result {
        return try {
            var count = Result()
            // An already-buffered stream is not wrapped a second time.
            ZipInputStream(if (raw is BufferedInputStream) raw
                else BufferedInputStream(raw)).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    if (!entry.isDirectory) {
                        // Only the file name decides the folder; the archive's own folder layout
                        // is dropped. Two entries with the same name in different subfolders
                        // import once, and the second counts as already here.
                        val name = entry.name.substringAfterLast('/')
                        count += place(name) { out -> zip.copyTo(out) }
                    }
                    // The copy reads only up to the end of the current entry.
                    zip.closeEntry()
                    entry = zip.nextEntry
                }
            }
            count
        } catch (e: Exception) {
            Log.e(TAG, "zip import failed", e)
            Result(error = "could not read that archive")
        }
    }

    /**
     * Finds every .m4a on the device that this app would recognise and copies it
     * back in.
     */
    suspend fun scanDevice(): Result = withContext(Dispatchers.IO) {
        try {
            var count = Result()
            val collection = MediaStore.Files.getContentUri("external")
            val projection = arrayOf(MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME)
            val selection = MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE ?"
            context.contentResolver.query(
                collection, projection, selection, arrayOf("%.m4a"), null
            )?.use { cursor ->
                val idCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                val nameCol = cursor.getColumnIndexOrThrow(
                    MediaStore.Files.FileColumns.DISPLAY_NAME)
                while (cursor.moveToNext()) {
                    // Rows without a display name are skipped and not counted.
                    val name = cursor.getString(nameCol) ?: continue
                    val uri = Uri.withAppendedPath(collection,
                        cursor.getLong(idCol).toString())
                    count += place(name) { out ->
                        context.contentResolver.openInputStream(uri)?.use { it.copyTo(out) } ?: 0
                    }
                }
            }
            count
        } catch (e: Exception) {
            Log.e(TAG, "device scan failed", e)
            Result(error = "the scan could not finish")
        }
    }

    /**
     * Writes one entry to the folder its name points at.
     *
     * Anything that is not one of ours is counted as ignored rather than
     * reported as an error.
     */
    private fun place(name: String, copy: (OutputStream) -> Long): Result {
        if (!name.endsWith(".m4a", ignoreCase = true)) return Result(ignored = 1)
        val stem = name.substringBeforeLast('.')

        val isAnnouncement = announcements?.slugOf(name) != null
        // Order matters: a name that is an announcement is never tested as a reflection, and a
        // reflection is never tested as a clip, so each file lands in exactly one folder.
        val isReflection = !isAnnouncement && VerseRef.reflectionFromStem(stem) != null
        val isClip = !isAnnouncement && !isReflection && VerseRef.fromFileStem(stem) != null

        if (!isAnnouncement && !isReflection && !isClip) return Result(ignored = 1)

        val folder: File = when {
            // Safe to assert: isAnnouncement is true only when announcements is non-null.
            isAnnouncement -> announcements!!.dir
            isReflection -> store.reflectionsDir
            else -> store.clipsDir
        }
        // The extension is always written in lower case, so "x.M4A" is stored as "x.m4a".
        val target = File(folder, "$stem.m4a")
        // Never overwrite: a non-empty recording already here is kept and
        // reported as already there.
        if (target.exists() && target.length() > 0) return Result(alreadyHere = 1)

        return try {
            // The copy goes to a side file and is renamed only when complete, so a half-written
            // copy never shows up under the real name.
            val temp = File(target.parentFile, "$stem.importing")
            val bytes = temp.outputStream().use { copy(it) }
            // Zero bytes means the source was empty or could not be opened, since the callers
            // return 0 for a null stream. Either way nothing is kept and the file counts as
            // ignored.
            if (bytes > 0 && temp.renameTo(target)) {
                when {
                    isAnnouncement -> Result(announcements = 1)
                    isReflection -> Result(reflections = 1)
                    else -> Result(clips = 1)
                }
            } else {
                temp.delete()
                Result(ignored = 1)
            }
        } catch (e: Exception) {
            Log.w(TAG, "could not bring in $name", e)
            Result(ignored = 1)
        }
    }

    private operator fun Result.plus(other: Result) = Result(
        clips + other.clips,
        reflections + other.reflections,
        announcements + other.announcements,
        alreadyHere + other.alreadyHere,
        ignored + other.ignored,
        // The first error is kept; the counts are still summed.
        error ?: other.error
    )

    private companion object { const val TAG = "RecordingImporter" }
}
