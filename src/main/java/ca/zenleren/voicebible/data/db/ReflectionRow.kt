package ca.zenleren.voicebible.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A spoken reflection, anchored to a verse — slug derived from the anchor, never
 * stored.
 */
@Entity(
    tableName = "reflections",
    indices = [Index(value = ["afterRef", "ordinal"], unique = true)],
)
/**
 * The slug is unique per row because afterRef and ordinal are a unique pair. For example, anchor
 * "JHN-3-16" with ordinal 2 gives "JHN-3-16-R2". A row is playable unless it is marked missing.
 */
data class ReflectionRow(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val afterRef: String,
    /** Where this reflection sits among the reflections on its verse. */
    val ordinal: Int,
    val path: String,
    val durationMs: Long,
    val transcript: String? = null,
    val tags: List<String> = emptyList(),
    val recordedAt: Long,
    /** Set when the anchor was reassigned. */
    val reAnchoredFrom: String? = null,
    /** Set when the audio is absent; cleared once it is found again. */
    val missingSince: Long? = null,
) {
    /** Derived, never stored. */
    val slug: String get() = "$afterRef-R$ordinal"

    /** Whether this reflection can be heard as-is. */
    val isPlayable: Boolean get() = missingSince == null
}
