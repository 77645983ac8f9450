package ca.zenleren.voicebible.ui.library

import kotlin.ranges.IntRange

/**
 * A named section within a testament; range includes both first and last.
 */
data class CanonSection(val testament: String, val name: String, val range: IntRange)
