package ca.zenleren.voicebible.data.db

/** (id, file path) pair for reflection files. */
data class IdPath(val id: Long, val path: String)
