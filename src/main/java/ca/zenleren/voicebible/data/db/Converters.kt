package ca.zenleren.voicebible.data.db

import androidx.room.TypeConverter

/** List<String> ↔ a single delimited TEXT column. */
class Converters {
    /**
     * A tag containing this character would read back as two tags.
     */
    private val sep = '\u001F'  // unit separator

    @TypeConverter
    fun tagsToString(tags: List<String>): String = tags.joinToString(sep.toString())

    /**
     * An empty string reads back as an empty list, so a list holding one empty tag is lost.
     */
    @TypeConverter
    fun stringToTags(s: String): List<String> =
        if (s.isEmpty()) emptyList() else s.split(sep)
}
