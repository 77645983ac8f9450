package ca.zenleren.voicebible.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One recording sitting: its scope, when it ran, and how many verses were kept. */
@Entity(tableName = "sessions")
data class SessionRow(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val scopeStartRef: String,
    val scopeEndRef: String,
    val startedAt: Long,
    val endedAt: Long? = null,
    val versesKept: Int = 0,
    /** Ref of the last kept verse. */
    val lastKeptRef: String? = null,
)
