/*
 * Reads a recording's duration in milliseconds from its metadata, or null if missing or
 * unreadable.
 */
package ca.zenleren.voicebible.ui.library

import android.media.MediaMetadataRetriever

import java.io.File

internal fun runDurationOfFile(file: File): Long? {
    if (!file.exists()) {
        return null
    }
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(file.absolutePath)
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
    } catch (e: Exception) {
        null
    } finally {
        // Failures while releasing are swallowed so they cannot replace the result.
        runCatching { retriever.release() }
    }
}
