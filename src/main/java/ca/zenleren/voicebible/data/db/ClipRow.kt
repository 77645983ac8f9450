package ca.zenleren.voicebible.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * ref is the primary key, so each verse keeps one row. Upserting a new take replaces the old one,
 * including its path. Both speech bounds default to 0.
 */
@Entity(tableName = "clips")
data class ClipRow(
    @PrimaryKey val ref: String,                 // canonical ref, e.g. "John 3:16"
    val path: String,                            // path to the audio file
    @ColumnInfo(name = "durationMs") val durationMs: Long,
    @ColumnInfo(name = "recordedAt") val recordedAt: Long,
    @ColumnInfo(name = "takeNo") val takeNo: Int = 1,
    // The reading pace at record time.
    @ColumnInfo(name = "wpmAtRecording") val wpmAtRecording: Int,
    // Trim window in ms.
    @ColumnInfo(name = "speechStartMs") val speechStartMs: Long = 0,
    @ColumnInfo(name = "speechEndMs") val speechEndMs: Long = 0,
    // Set when the backing file can't be found. Playable clips have
    // missingSince == null.
    @ColumnInfo(name = "missingSince") val missingSince: Long? = null,
) {
    /** True when the clip's backing file is believed to exist. */
    val isPlayable: Boolean get() = missingSince == null
}
