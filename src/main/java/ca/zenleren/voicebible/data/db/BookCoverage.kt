package ca.zenleren.voicebible.data.db

/** Number of chapters that have clips, per book. */
data class BookCoverage(val book: String, val chaptersWithClips: Int)
