package ca.zenleren.voicebible.data.db

/** Number of verses recorded, per chapter. */
data class ChapterCoverage(val book: String, val chapter: Int, val versesRecorded: Int)
