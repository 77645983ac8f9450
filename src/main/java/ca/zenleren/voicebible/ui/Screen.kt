/*
 * Defines a closed set of navigation destinations: plain objects for screens without arguments,
 * and data classes for screens that carry the data they need. Being sealed, a `when` over Screen
 * can be exhaustive.
 */
package ca.zenleren.voicebible.ui

import ca.zenleren.voicebible.model.ChapterRef
import ca.zenleren.voicebible.model.VerseRef

sealed interface Screen {
    /**
     * Tab is a nested sealed subset, so code can match just these four objects exhaustively.
     */
    sealed interface Tab : Screen { data object Home : Tab; data object Listen : Tab; data object Read : Tab; data object Plan : Tab }
    data class BookChapters(val book: String) : Screen
    data class ChapterDetail(val ref: ChapterRef) : Screen
    data object Circumstances : Screen
    data class CircumstanceDetail(val id: String) : Screen
    data object Eothina : Screen
    data object Kathismata : Screen
    data object Creed : Screen
    data class PsalmList(val title: String, val psalms: List<Int>, val note: String = "") : Screen
    data object Memory : Screen
    /**
     * Only start and end are required, because title and chapter default to null.
     */
    data class Session(val start: VerseRef, val end: VerseRef, val title: String? = null, val chapter: ChapterRef? = null) : Screen
    data class MemoryTrainer(val passageId: Long) : Screen
    data object ListenMode : Screen
    data object Setup : Screen
    data object Settings : Screen
    data class SettingsSub(val page: String) : Screen
    data object Announce : Screen
}
