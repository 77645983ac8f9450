package ca.zenleren.voicebible.data.db

/** A verse reference paired with the recording path that belongs to it. */
data class RefPath(val ref: String, val path: String)
